/*
 * Turns one log snapshot's measurements into the overheads dialog model. It writes summary
 * sentences, builds tables for delay settings, slew cells, autofocus nights and the inventory, and
 * attaches an apply action wherever a change is recommended. Tables and notes share the number
 * helpers at the end. Those helpers always format with Locale.ROOT and show a dash for absent
 * values, so every column uses one style. Plan scorecards are built through NightReportBuilder,
 * one per plan.
 */
package com.taldarix.nightfront.ninalog

import java.util.Locale

/** Builds the per-file overheads ([OverheadDialogModel]) from what one log analysis measured. */
object OverheadDialogBuilder {

    fun build(snapshot: LogSnapshot): OverheadDialogModel {
        val site = snapshot.site
        val c = ReportColumns
        val nights = site.imagingNights
        // Three nights read "3 imaging nights: first to last."; one night leaves out the "to"
        // part; no nights gives the nothing-to-recommend sentence.
        val summary = buildList {
            add(
                if (nights.isEmpty()) "No imaging night in these logs, so there is nothing to recommend."
                else "${nights.size} imaging night${plural(nights.size)}: ${nights.first()}" +
                    (if (nights.size > 1) " to ${nights.last()}" else "") + ".",
            )
            // Each further summary line appears only when its count is positive; unclosed spans
            // and negative durations share one line.
            if (site.excludedProcesses > 0) add("${site.excludedProcesses} NINA run${plural(site.excludedProcesses)} left out.")
            if (site.unclosedSpans > 0 || site.negativeDurations > 0) {
                add("Set aside: ${site.unclosedSpans} step${plural(site.unclosedSpans)} that never finished, " +
                    "${site.negativeDurations} with a negative duration (a clock change).")
            }
        }
        val settings = TableView(
            listOf(c.settingColumn, c.currentMinutesColumn, c.recommendedMinutesColumn, c.samplesColumn,
                c.medianSecondsColumn, c.percentile75SecondsColumn, c.longestSecondsColumn),
            site.rows.map { row ->
                val rec = row.recommendedMinutes
                // A row without a recommended value is greyed and gets neither an Apply action nor
                // a label, so nothing can be applied from it.
                TableRowView(
                    cells = listOf(row.setting.name, tenths(row.currentMinutes), rec?.let(::tenths) ?: "—",
                        row.samples.toString(), whole(row.stats.medianSec), whole(row.stats.p75Sec), whole(row.stats.maxSec)),
                    style = if (rec == null) RowStyle.GREYED else RowStyle.NORMAL,
                    note = row.belowThreshold,
                    apply = rec?.let { OverheadSetting.SetMinutes(row.setting, it) },
                    applyLabel = rec?.let { "Apply" },
                )
            },
        )
        // chargeSec is divided by 60 to show minutes, and a cell with no centrings is greyed.
        val slewCells = TableView(
            listOf(c.slewBucketColumn, c.chargedNowMinutesColumn, c.centringsColumn,
                c.medianSecondsColumn, c.percentile75SecondsColumn, c.longestSecondsColumn),
            site.slewCells.map { cell ->
                TableRowView(
                    listOf(cell.cell.name, tenths(cell.chargeSec / 60), cell.stats.n.toString(),
                        whole(cell.stats.medianSec), whole(cell.stats.p75Sec), whole(cell.stats.maxSec)),
                    if (cell.stats.n == 0) RowStyle.GREYED else RowStyle.NORMAL,
                )
            },
        )
        val startup = site.startupAutofocus
        val cadence = site.autofocusCadence
        // The autofocus summary names each cause with its run count and minutes. The recommended
        // interval is added only when one was computed.
        val autofocus = AutofocusSectionView(
            summary = listOf("${cadence.runs.size} autofocus run${plural(cadence.runs.size)}: " +
                cadence.byCause.joinToString(", ") { "${it.cause} ${it.runs} (${tenths(it.minutes)} min)" } + ".") +
                listOfNotNull(cadence.recommendedIntervalHours?.let { "Recommended periodic interval: ${tenths(it)} h." }),
            nights = TableView(
                listOf(c.nightColumn, c.imagingSpanHoursColumn, c.totalLightHoursColumn, c.intervalHoursColumn),
                cadence.nights.map { n ->
                    TableRowView(listOf(n.night.toString(), tenths(n.imagingSpanHours), tenths(n.lightHours), n.intervalHours?.let(::tenths) ?: "—"))
                },
            ),
            switches = cadence.switches.map { s ->
                val apply = when (s.switch) {
                    // A switch with no recommended state gets no action, and the conditions switch
                    // never gets one.
                    SwitchKind.PERIODIC -> s.recommendedEnabled?.let { OverheadSetting.SetAutofocusPeriodic(it, s.recommendedIntervalHours) }
                    SwitchKind.FILTER_CHANGE -> s.recommendedEnabled?.let { OverheadSetting.SetAutofocusOnFilterChange(it) }
                    SwitchKind.AFTER_SLEW -> s.recommendedEnabled?.let { OverheadSetting.SetAutofocusAfterSlew(it) }
                    SwitchKind.CONDITIONS -> null
                }?.takeIf { s.verdict != Verdict.CONSISTENT }
                SwitchLineView(
                    switch = s.switch, text = s.text,
                    style = if (s.verdict == Verdict.CONSISTENT) RowStyle.NORMAL else RowStyle.EMPHASIS,
                    apply = apply, applyLabel = apply?.let { "Apply" }, label = s.switch.name,
                    inConfig = onOff(s.currentEnabled), logsShow = "${s.firedMidNight} mid-night on ${s.nights} nights",
                    recommended = onOff(s.recommendedEnabled),
                )
            },
        )
        val inv = site.inventory
        // Unmodelled inventory items are emphasised, and the weather-hold and failed-autofocus
        // notes appear only when their counts are positive.
        val inventory = InventorySectionView(
            TableView(
                listOf(c.itemColumn, c.countColumn, c.totalMinutesColumn, c.typicalNightMinutesColumn),
                inv.rows.map { r ->
                    TableRowView(listOf(r.label, r.count.toString(), tenths(r.totalMinutes), tenths(r.medianMinutesPerNight)),
                        if (r.isUnmodelled) RowStyle.EMPHASIS else RowStyle.NORMAL, r.note)
                },
            ),
            listOfNotNull(
                if (inv.weatherHolds > 0) "${inv.weatherHolds} weather hold${plural(inv.weatherHolds)} (${tenths(inv.weatherHoldMinutes)} min)." else null,
                if (inv.failedAutofocusRuns > 0) "${inv.failedAutofocusRuns} failed autofocus run${plural(inv.failedAutofocusRuns)} (${tenths(inv.failedAutofocusMinutes)} min)." else null,
            ),
        )
        val centring = site.centring
        val dither = site.ditherSettle
        return OverheadDialogModel(
            summary = summary,
            settings = settings,
            slewCells = slewCells,
            startupAutofocus = "Startup autofocus: ${startup.n} run${plural(startup.n)}, typical (median) ${whole(startup.medianSec)} s.",
            autofocus = autofocus,
            inventory = inventory,
            centring = listOf("${centring.centrings.size} centrings (${centring.finished} finished); first move " +
                "${whole(centring.firstMoveSec.medianSec)} s typical (median)."),
            reductions = site.reductions,
            scorecards = snapshot.plans.map { s ->
                ScorecardView(s.night, NightReportBuilder.nightTitle(s.night), null, NightReportBuilder.buildTable(s), emptyList())
            },
            ditherSettle = if (!dither.hasEntries) emptyList() else listOf(
                "Dither settles: ${dither.succeeded.size} succeeded, ${dither.failed.size} failed " +
                    "(PHD2: ${dither.phd2Succeeded.size} succeeded, ${dither.phd2Failed.size} failed).",
            ),
        )
    }

    private fun plural(n: Int) = if (n == 1) "" else "s"
    /**
     * Locale.ROOT keeps a point as the decimal mark whatever the default locale: 2.25 prints as
     * "2.3" or "2.2" by rounding, never with a comma.
     */
    private fun tenths(v: Double) = "%.1f".format(Locale.ROOT, v)
    private fun whole(v: Double?) = v?.let { "%.0f".format(Locale.ROOT, it) } ?: "—"
    /**
     * A null switch state shows as a dash, not as "off".
     */
    private fun onOff(v: Boolean?) = when (v) { true -> "on"; false -> "off"; null -> "—" }
}
