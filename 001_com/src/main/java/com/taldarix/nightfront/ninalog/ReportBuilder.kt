package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Assembles the report shown for the logs: the suggestion cards and table, the prediction check,
 * the recent-versus-era comparison, the before/after effect of the newest changes and the
 * discard notice.
 */
object ReportBuilder {

    /**
     * English month names keep dates like "3 Mar 2024" the same on every device locale.
     */
    private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    private val FIELD_LABELS = mapOf(
        "autofocusPeriodicEnabled" to "Periodic autofocus",
        "autofocusOnFilterChange" to "Autofocus on every filter change",
        "autofocusAfterSlew" to "Autofocus after every slew",
    )

    /**
     * Placeholder used for missing values in both tables and change descriptions.
     */
    private const val NONE = "—"

    // ─── Assembly ──────────────────────────────────────────────────────────────

    /**
     * Builds the whole report. [topN] is handed to the moving-window summary that the prediction
     * check and the recent comparison read; only the four newest changes get an impact section,
     * the rest are counted.
     */
    fun buildReport(
        log: NightLog,
        bounds: FrameBounds,
        dailyDarkness: Map<LocalDate, Double>,
        zone: ZoneId = ZoneId.systemDefault(),
        topN: Int = 10,
    ): Chart {
        val changes = NightHistoryAnalyzer.changeTimeline(log)
        val eras = NightHistoryAnalyzer.buildRecommendations(log, bounds, changes)
        val window = NightHistoryAnalyzer.buildSummary(log, bounds, dailyDarkness, topN)
        // Newest first, at most four. With 7 changes, 4 get a section and 3 are counted as
        // omitted.
        val topChanges = changes.sortedWith(compareByDescending { it.time }).take(4)
        return Chart(
            suggestions = eras.map { buildSuggestionCard(it, bounds, zone) },
            predictionCheck = buildNightComparison(log, window, dailyDarkness),
            comparison = buildRecentComparison(eras, window, zone),
            topChanges = topChanges.map { buildChangeSummary(log, bounds, it, dailyDarkness, changes, zone) },
            topChangesOmitted = (changes.size - topChanges.size).coerceAtLeast(0),
            suggestionTable = buildSuggestionTable(eras, bounds, zone),
            discardNotice = describeDiscardCutoff(log, zone),
        )
    }

    /**
     * The per-setting rows [buildSuggestionCard] writes as sentences, as a table: the configured
     * value, the suggested one, the evidence behind it and the era it comes from.
     */
    fun buildSuggestionTable(eras: List<EraRow>, bounds: FrameBounds, zone: ZoneId): ReportTable {
        val headers = listOf(
            "Setting",
            "In your config (min)",
            "The logs suggest (min)",
            "Based on",
            "Era",
        )
        val rows = eras.map { era ->
            val row = era.row
            val suggestion = row.value
            val current = bounds.minutesFor(row.field)
            // The 0.05 tolerance matches the one-decimal display: a suggestion of 12.04 against a
            // configured 12.0 prints as "12.0" both times, so it counts as applied and offers no
            // Apply action.
            val alreadyApplied = suggestion != null && abs(current - suggestion) < 0.05
            // The era note is kept beside the suggestion; only a missing suggestion states its
            // own reason here.
            val context = listOfNotNull(
                if (suggestion == null) "No suggestion yet: ${row.reason ?: "too few samples"}." else null,
                describeEra(era, zone),
            ).joinToString(" ").ifBlank { null }
            TableRow(
                cells = listOf(
                    ChargeBuilder.chargeItemName(row.field),
                    formatMinutes(current),
                    suggestion?.let(::formatMinutes) ?: NONE,
                    ChargeBuilder.describeCount(row.field, row.count),
                    era.era.start?.let { "since ${formatDate(it, zone)}" } ?: "all the logs read",
                ),
                style = if (suggestion == null) RowStyle.GREYED else RowStyle.NORMAL,
                context = context,
                action = if (suggestion != null && !alreadyApplied) {
                    // An action is offered only when a suggestion exists and differs from the
                    // configured value.
                    ActionStep.AdjustmentSuggestion(row.field, suggestion)
                } else {
                    null
                },
                actionLabel = when {
                    alreadyApplied -> "Applied"
                    suggestion != null -> "Apply"
                    else -> null
                },
            )
        }
        return ReportTable(headers = headers, rows = rows)
    }

    // ─── Suggestion card ───────────────────────────────────────────────────────

    /**
     * One sentence per setting: what the logs suggest against the configured value, with an
     * action when the two differ.
     */
    fun buildSuggestionCard(era: EraRow, bounds: FrameBounds, zone: ZoneId): SuggestionCard {
        val row = era.row
        val field = row.field
        val name = ChargeBuilder.chargeItemName(field)
        val suggested = row.value
        val runs = ChargeBuilder.describeCount(field, row.count)
        if (suggested == null) {
            val reason = row.reason ?: "too few samples"
            return SuggestionCard(
                field = field,
                text = "$name: the logs cannot suggest a value yet — $reason.",
                action = null,
                context = null,
            )
        }
        val current = bounds.minutesFor(field)
        val scope = era.era.start?.let { "since ${formatDate(it, zone)}" } ?: "over all the logs read"
        // Same tolerance as the table, so a card and its table row never disagree on whether a
        // setting already matches.
        val matches = abs(current - suggested) < 0.05
        val text = if (matches) {
            "$name: the logs agree with ${formatMinutes(current)} min ($runs, $scope)."
        } else {
            "$name: logs suggest ${formatMinutes(suggested)} min ($runs, $scope) — " +
                "now ${formatMinutes(current)} min."
        }
        val action = if (matches) null else ActionStep.AdjustmentSuggestion(field, suggested)
        return SuggestionCard(
            field = field,
            text = text,
            action = action,
            context = describeEra(era, zone),
            logsLabel = if (action == null) null else "Logs suggest ${formatMinutes(suggested)} min ($runs)",
        )
    }

    // ─── Recent versus all-time + prediction check ────────────────────────────

    /**
     * The prediction check: the planned against the collected share of the darkness for each
     * night of the moving window, with a summary sentence and one line per night.
     */
    fun buildNightComparison(
        log: NightLog,
        window: MovingWindow,
        dailyDarkness: Map<LocalDate, Double>,
    ): NightComparison {
        // Window nights with no stored entry are dropped, so the night count in the summary can be
        // lower than the window size.
        val rows = window.nights.mapNotNull { night ->
            val entry = log.nightsByDate[night] ?: return@mapNotNull null
            // The planned fraction is of the night's darkness (the same base the collected
            // percentage uses), so a difference reads directly as "points of the night".
            val darkness = entry.darknessSec?.takeIf { it > 0 }
            // The planned figure becomes a fraction by dividing by the stored darkness seconds,
            // e.g. 10800 / 21600 = 0.5, shown as "50.0%". A missing plan or darkness leaves it
            // null rather than zero.
            val planned = dailyDarkness[night]?.let { value -> darkness?.let { value / it } }
            NightErrorRow(night, planned, entry.lightToDarknessRatio)
        }
        val series = window.series
        val summary = when {
            rows.isEmpty() ->
                "No imaging night has been stored yet, so there is nothing to compare the plan with."
            // rows.size counts every compared night, while planNights counts only those with a
            // kept plan, so the two numbers in this sentence can differ.
            series.planDiff != null ->
                "Over the last ${countNoun(rows.size, "imaging night")}, the planned time on sensor was " +
                    "${formatPointDelta(series.planDiff!!)} than the time NINA collected, in points of the " +
                    "night's darkness (an average over ${countNoun(series.planNights, "night")} with a kept plan)."
            else -> "No plan was kept for these ${countNoun(rows.size, "imaging night")}, so the prediction " +
                "cannot be compared yet" +
                (series.darknessAverage?.let { "; NINA collected ${formatPercent(it)} of the darkness on average" } ?: "") +
                "."
        }
        val details = rows.map { night ->
            val planned = night.planned
            val actual = night.actual
            when {
                planned != null && actual != null ->
                    "${night.night.format(DATE_FORMAT)}: planned ${formatPercent(planned)}, " +
                        "collected ${formatPercent(actual)} (the plan was ${formatPointDelta(night.difference!!)})."
                actual != null ->
                    "${night.night.format(DATE_FORMAT)}: collected ${formatPercent(actual)} — no plan was kept to compare."
                else -> "${night.night.format(DATE_FORMAT)}: no usable darkness figure."
            }
        }
        return NightComparison(summary, rows, details)
    }

    /**
     * Per setting, the moving window's figure beside the figure of the era since the last change
     * that could move it.
     */
    fun buildRecentComparison(
        eras: List<EraRow>,
        window: MovingWindow,
        zone: ZoneId,
    ): ComparisonSection {
        val rows = NinaSettingField.entries.map { field ->
            val era = eras.first { it.row.field == field }
            val recent = window.rows.first { it.field == field }
            val stretch = era.era.start?.let { " (since ${formatDate(it, zone)})" } ?: " (all the logs read)"
            // Tells the reader the figure comes from the earlier era, because the current one held
            // too few samples.
            val note = if (era.usedPreviousEra) " — the era before, the current one is too thin" else ""
            ComparisonRow(
                chargeItem = ChargeBuilder.chargeItemName(field),
                window = describeStats(recent),
                stretch = describeStats(era.row) + stretch + note,
            )
        }
        return ComparisonSection(
            title = "Recent nights against since the last change",
            preamble = "The first column looks only at the last ${countNoun(window.nights.size, "imaging night")}; " +
                "the second at the stretch since the most recent change that could move that measurement. " +
                "A setting that moved recently shows up here before the all-time figures would show it.",
            rows = rows,
        )
    }

    /** The value with its evidence, or its too-few-samples form — one wording for both columns. */
    private fun describeStats(row: MeasurementRow): String {
        val name = ChargeBuilder.describeCount(row.field, row.count)
        val value = row.value
        return if (value != null) "${formatMinutes(value)} min ($name)" else "too few samples ($name)"
    }

    // ─── Per-change impact ─────────────────────────────────────────────────────

    /**
     * The before/after figures [NightHistoryAnalyzer.buildSettingDetail] computes for one change:
     * one bullet per setting plus one for the time on sensor per night.
     */
    fun buildChangeSummary(
        log: NightLog,
        bounds: FrameBounds,
        change: ChangePoint,
        dailyDarkness: Map<LocalDate, Double>,
        changes: List<ChangePoint>,
        zone: ZoneId,
    ): ChangeSummary {
        val impact = NightHistoryAnalyzer.buildSettingDetail(log, bounds, change, dailyDarkness, changes)
        val bullets = ArrayList<String>()
        impact.settingChanges.forEach { row ->
            val name = ChargeBuilder.chargeItemName(row.setting)
            bullets += "$name — before: ${describeSettingDetail(row.before)}; after: ${describeSettingDetail(row.after)}."
        }
        val time = impact.timeOnSensor
        // The time-on-sensor bullet is always added, even when a change moved no tracked setting.
        bullets += "Time on sensor per night — before: ${describeNightStats(time.before, time.beforeReason)}; " +
            "after: ${describeNightStats(time.after, time.afterReason)}."
        return ChangeSummary(
            title = "${formatDate(change.time, zone)} — ${describeChange(change)}",
            bullets = bullets,
        )
    }

    // ─── Small helpers ─────────────────────────────────────────────────────────

    fun describeEra(era: EraRow, zone: ZoneId): String {
        // Only an era that fell back to its predecessor needs the explanation below; otherwise the
        // era's own note stands.
        if (!era.usedPreviousEra) return era.note
        val current = era.currentEra
        val started = current.start?.let {
            val about = current.change?.let { change -> " (${describeChange(change)})" } ?: ""
            ", since ${formatDate(it, zone)}$about,"
        } ?: ""
        // For 1 sample this reads "holds 1 sample"; any other count takes the plural.
        return "The current era$started holds ${era.currentEraSamples} " +
            "sample${if (era.currentEraSamples == 1) "" else "s"}, fewer than " +
            "${SequenceSummarizer.minSamples(era.row.field)}; this recommendation is from the era before it."
    }

    /**
     * A change in words: applied or edited settings with their old and new values, on/off for the
     * autofocus switches; anything else keeps its own description.
     */
    fun describeChange(change: ChangePoint): String {
        val verb = when (change.kind) {
            ChangeKind.APPLY -> "Applied: "
            ChangeKind.CONFIG_EDIT -> "Edited: "
            else -> return change.description
        }
        val field = change.fieldName ?: return change.description
        val from = change.oldValue ?: NONE
        val to = change.newValue ?: NONE
        // Minute-valued settings are matched first. Switch fields fall back to the on/off labels,
        // the interval to hours, and any other field to the stored description.
        NinaSettingField.entries.firstOrNull { it.fieldName == field }?.let {
            return verb + "${ChargeBuilder.chargeItemName(it)} $from → $to min"
        }
        FIELD_LABELS[field]?.let { label ->
            return verb + "$label: ${onOff(change.oldValue)} → ${onOff(change.newValue)}"
        }
        if (field == "autofocusIntervalHours") {
            // This setting is in hours, so it cannot share the minute wording above.
            return verb + "Periodic autofocus interval $from → $to h"
        }
        return change.description
    }

    private fun onOff(value: String?): String = when (value) {
        "true" -> "on"
        "false" -> "off"
        null -> NONE
        else -> value
    }

    /** The line telling what the discard cutoff hides from every figure; null while no cutoff is set. */
    fun describeDiscardCutoff(log: NightLog, zone: ZoneId): String? {
        val cutoff = log.discardBefore ?: return null
        val since = log.discardSetAt?.let { " (set ${formatDate(it, zone)})" } ?: ""
        val prefix = "Samples before ${formatDate(cutoff, zone)} are discarded$since: "
        // With nothing counted, the cutoff is described as a no-op instead of "0 measurements and
        // 0 nights".
        return if (log.discardedSamples == 0 && log.discardedNights == 0) {
            prefix + "nothing kept was older than that, and re-reading the logs will skip anything before it."
        } else {
            prefix +
                "${countNoun(log.discardedSamples, "measurement")} and " +
                "${countNoun(log.discardedNights, "night")} are left out of every figure here, and " +
                "re-reading the logs will not bring them back."
        }
    }

    private fun describeSettingDetail(detail: SettingDetail): String {
        val row = detail.measurement
        val value = row?.value
        // Either a missing measurement or a measurement without a value falls back to the stated
        // reason.
        if (row == null || value == null) {
            return "not shown — ${detail.reason ?: "too few samples"}"
        }
        return "${formatMinutes(value)} min (${ChargeBuilder.describeCount(row.field, detail.runs)})"
    }

    private fun describeNightStats(stats: NightStats?, reason: String?): String {
        if (stats == null) return "not shown — ${reason ?: "too few nights"}"
        val darkness = stats.darknessAverage?.let { "collected ${formatPercent(it)} of the darkness on average" }
            ?: "no darkness figure"
        val plan = stats.planDiff?.let {
            ", planned time was ${formatPointDelta(it)} than collected " +
                "(${countNoun(stats.planNights, "night")} with a kept plan)"
        }.orEmpty()
        return "$darkness over ${countNoun(stats.nights, "imaging night")}$plan"
    }

    // ─── Discard input ─────────────────────────────────────────────────────────

    /** Parses a yyyy-MM-dd date; null when it is blank or malformed. */
    fun parseDate(value: String): LocalDate? = runCatching { LocalDate.parse(value.trim()) }.getOrNull()

    /**
     * The instant a date cutoff means: the start of that day, in the time offset of the newest
     * stored night, or in [zone] when there is no night or its offset does not parse.
     */
    fun toStartInstant(date: LocalDate, log: NightLog, zone: ZoneId = ZoneId.systemDefault()): Instant {
        // ZoneOffset.of throws on a malformed offset, so runCatching turns that into a fallback to
        // [zone]. With "+02:00", a date starts at 22:00 UTC of the day before.
        val offset = log.nights.lastOrNull()?.utcOffset
            ?.let { runCatching { ZoneOffset.of(it) }.getOrNull() }
        return date.atStartOfDay(offset ?: zone).toInstant()
    }

    /**
     * What a date cutoff would hide, counted before it is applied. A cutoff before everything
     * stored reads as the no-op it is.
     */
    fun describeHidden(log: NightLog, instant: Instant): String {
        // isBefore is strict: a sample or night exactly at the cutoff instant is not counted as
        // hidden.
        val samples = log.samples.count { it.time.isBefore(instant) }
        val nights = log.nights.count { it.anchorInstant.isBefore(instant) }
        if (samples == 0 && nights == 0) return "Nothing stored is older than that."
        return "This hides ${countNoun(samples, "measurement")} and ${countNoun(nights, "night")} from " +
            "before it. They stay in the file, but no figure on this page will use them, and " +
            "re-reading the logs will not bring them back."
    }

    // ─── Formatting ────────────────────────────────────────────────────────────

    /** The date of [instant] in [zone], as "d MMM yyyy". */
    fun formatDate(instant: Instant, zone: ZoneId): String =
        instant.atZone(zone).toLocalDate().format(DATE_FORMAT)

    /** One decimal, independent of the device locale. */
    private fun formatMinutes(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    /**
     * 0.4567 becomes "45.7%", always with a dot as the decimal sign.
     */
    private fun formatPercent(fraction: Double): String = String.format(Locale.ROOT, "%.1f%%", fraction * 100.0)

    /**
     * Takes a fraction and reports percentage points: 0.034 reads "3.4 points higher" and -0.12
     * reads "12.0 points lower". Zero reads as "higher".
     */
    private fun formatPointDelta(diff: Double): String =
        String.format(Locale.ROOT, "%.1f points %s", abs(diff * 100.0), if (diff >= 0) "higher" else "lower")

    /**
     * Only a count of exactly 1 is singular, so 0 reads "0 nights".
     */
    private fun countNoun(count: Int, noun: String): String = "$count $noun${if (count == 1) "" else "s"}"
}
