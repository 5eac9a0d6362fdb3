/*
 * Turns precomputed log statistics into display-ready text and tables for the analysis UI.
 * buildAnalysis is the entry point: it passes each part of NightStats to its own section builder
 * and collects the results into one AnalysisModel. buildRuleList and buildAutofocusPanel later
 * read that model, which may be null before any analysis, to build page views. Rows that can
 * change the config carry an ActionStep, and describeAction words it after it is applied. The
 * object holds no mutable state, only two formatters and a set of finding kinds; numbers are
 * formatted with Locale.ROOT, so decimals always print with a dot.
 */
package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Chart-facing helpers for the analysis UI.
 */
object ReportBuilder2 {

    /**
     * The English locale keeps month abbreviations the same whatever the device language is. The
     * pattern gives day, short month name and four-digit year.
     */
    private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
    /**
     * Used for a finding's event lines: day, short month and 24-hour time, without a year.
     */
    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH)

    /** Findings of these kinds show in the Autofocus section, beside the plugin's measured offsets. */
    private val FILTER_OFFSET_CAUSES =
        setOf(FrameThresholds.FILTER_OFFSETS)

    /**
     * Each model field is built on its own, so the order of the named arguments does not matter.
     * Only buildFindingRow receives filterOffsetsFile. The switch state, which may be null, only
     * chooses which autofocus evidence is shown, through evidenceFor.
     */
    fun buildAnalysis(
        stats: NightStats,
        bounds: FrameBounds,
        state: SwitchState?,
        nights: List<NightRecord>,
        filterOffsetsFile: LogFile?,
    ): AnalysisModel = AnalysisModel(
        notes = summarizeNights(stats),
        settingsTable = buildSettingsTable(stats, bounds),
        chargeTable = buildChargeTable(stats, bounds),
        startupAutofocus = describeStartupAutofocus(stats.startup),
        autofocus = buildAutofocusSection(stats.autofocusRuns.evidenceFor(state)),
        timeBreakdown = buildTimeBreakdown(stats.timeBreakdown),
        centringSummary = summarizeCentring(stats.centring),
        findings = stats.groupingPlans.map { plan -> buildFindingRow(plan, filterOffsetsFile) },
        nightSections = nights.map { night -> buildNightTable(night) },
    )

    /** The plugin's filter-offsets section, or null when there is no file to show. */
    fun filterOffsetsSection(
        file: LogFile?,
        readAt: Instant = Instant.now(),
    ): AnalysisResult? = file?.let {
        // When file is null, the let is skipped and the whole function returns null, so callers
        // can treat null as "no plugin file".
        AnalysisResult(title = "Filter offsets", lines = FilterOffsetsFile.describe(it, readAt))
    }

    /**
     * The when has no else branch, so a new NinaSettingField constant will not compile until it
     * gets a label here and a noun in describeCountedRuns.
     */
    fun chargeItemName(field: NinaSettingField): String = when (field) {
        NinaSettingField.SLEW_CENTER_ROTATE -> "Max Slew/Center/Rotate"
        NinaSettingField.MERIDIAN_FLIP -> "Meridian Flip"
        NinaSettingField.DITHER -> "Dither"
        NinaSettingField.AUTOFOCUS -> "Autofocus Run"
    }

    /**
     * These strings only name the charge fractions. The minutes in the charge table come from each
     * bucket's chargeFraction, so changing a fraction means changing its wording here as well.
     */
    fun describeChargeRule(bucket: SlewBucket): String = when (bucket) {
        SlewBucket.WIDE_ROTATED -> "Wide move, rotation change (full charge)"
        SlewBucket.WIDE_SAME_ANGLE -> "Wide move, same angle (half charge)"
        SlewBucket.NEAR_ROTATED -> "Nearby, rotation change (half charge)"
        SlewBucket.NEAR_SAME_ANGLE -> "Nearby, same angle (quarter charge)"
        SlewBucket.FROM_PARK -> "From park (night's first, or after a hold)"
        SlewBucket.SAME_POINTING -> "Same pointing (the scheduler charges 0)"
    }

    /** What an applied action changed, worded for the user. */
    fun describeAction(step: ActionStep): String {
        // The when covers every ActionStep subtype without an else, so it yields one sentence per
        // step kind. A periodic step with null intervalHours leaves out the ", every …" part.
        val change = when (step) {
            is ActionStep.AdjustmentSuggestion ->
                "${chargeItemName(step.field)} set to ${formatMinutes(step.minutes)} min"
            is ActionStep.PeriodicAutofocus -> if (step.enabled) {
                "Periodic autofocus turned on" + (step.intervalHours?.let { ", every ${formatHours(it)}" } ?: "")
            } else {
                "Periodic autofocus turned off"
            }
            is ActionStep.AutofocusOnFilterChange ->
                "Autofocus on every filter change turned " + (if (step.enabled) "on" else "off")
            is ActionStep.AutofocusAfterSlew ->
                "Autofocus after every slew turned " + (if (step.enabled) "on" else "off")
        }
        // Every applied-action message ends with this reminder, so the UI needs no separate
        // "unsaved" note.
        return "$change. It is in the open config only — Save keeps it."
    }

    /** The fired rules' list, or why it is empty. */
    fun buildRuleList(model: AnalysisModel?): AnalysisOverview = when {
        // A null model means no analysis has run yet. It is checked before findings, which could
        // not be read otherwise.
        model == null -> AnalysisOverview(
            items = emptyList(),
            message = "These come from an analysis of the log files: " +
                "press Analyze at the top of the page.",
        )
        // An analysis that produced no findings gets its own message rather than an empty list
        // with no explanation.
        model.findings.isEmpty() -> AnalysisOverview(
            items = emptyList(),
            message = "No rule fired on these logs.",
        )
        else -> AnalysisOverview(
            items = model.findings.map { finding ->
                if (finding.kind in FILTER_OFFSET_CAUSES) {
                    // Filter-offset findings become a short label that points to the Autofocus
                    // section, because buildAutofocusPanel lists the full finding there as an
                    // offset reduction. Every other kind is wrapped whole as a note.
                    Reduction.ReductionLabel(
                        scope = finding.kind,
                        text = "${finding.title}: ${finding.summary}",
                        where = "Autofocus",
                    )
                } else {
                    // Non-offset findings keep all their content, so the rule list is the only
                    // place they are shown in full.
                    Reduction.ReductionNote(finding)
                }
            },
            message = null,
        )
    }

    /** The Autofocus section's render. */
    fun buildAutofocusPanel(
        model: AnalysisModel?,
        filterOffsets: AnalysisResult?,
        filterOffsetsWritten: String?,
    ): AutofocusPageView {
        // Only when there is neither an analysis nor a plugin section does the page collapse to
        // one empty text. If either one exists, the normal view is built below with per-part empty
        // messages.
        if (model == null && filterOffsets == null) {
            // A known file name for the plugin's output gives a "once it has written X" hint.
            // Without one, the user is told to save the config first.
            val filterOffsetsHint = filterOffsetsWritten
                ?.let { written -> "The NightFront plugin's measured filter offsets appear here " +
                    "once it has written $written." }
                ?: "Save this config to see the NightFront plugin's measured filter offsets here."
            // Every other field is null or empty, so the page renders nothing except emptyText.
            return AutofocusPageView(
                emptyText = "Nothing to show yet. Press Analyze at the top of the page to see how " +
                    "often this rig refocuses, how that sits with this config's autofocus " +
                    "switches, and whether NINA's filter offsets would cut it. $filterOffsetsHint",
                switchesEmpty = null,
                autofocus = null,
                startupAutofocus = null,
                offsetReductions = emptyList(),
                filterOffsets = null,
                filterOffsetsEmpty = null,
            )
        }
        // No analysis yet and unreadable switches each get their own message.
        val switchesEmpty = when {
            // This branch is reached when only the plugin's offsets exist, which shows that
            // filterOffsets can be present without a model.
            model == null -> "Press Analyze at the top of the page: the switch checks come from " +
                "NINA's logs."
            // An empty switch list after an analysis means the config's switches could not be
            // read. It does not mean they are all off.
            model.autofocus.switches.isEmpty() ->
                "This config's autofocus switches could not be read, so there is nothing to set " +
                    "beside the logs."
            else -> null
        }
        // With a null model, autofocus and startupAutofocus stay null, and orEmpty turns the null
        // findings into an empty list before filtering. The offsets part can still render from
        // filterOffsets alone.
        return AutofocusPageView(
            emptyText = null,
            switchesEmpty = switchesEmpty,
            autofocus = model?.autofocus,
            startupAutofocus = model?.startupAutofocus,
            offsetReductions = model?.findings.orEmpty()
                .filter { it.kind in FILTER_OFFSET_CAUSES },
            filterOffsets = filterOffsets,
            filterOffsetsEmpty = when {
                // The filter-offsets empty message is null whenever the section exists, and it
                // falls back from a known file name to a generic save hint.
                filterOffsets != null -> null
                filterOffsetsWritten != null -> "The plugin's measured offsets appear here once " +
                    "it has written $filterOffsetsWritten."
                else -> "Save this config: the plugin's measured offsets appear beside it once " +
                    "it has written its filter-offsets file."
            },
        )
    }

    /**
     * Always yields at least one line (the night span or the no-night message). Two optional lines
     * follow for left-out runs and set-aside steps.
     */
    fun summarizeNights(stats: NightStats): List<String> = buildList {
        // The first and last entries give the span, so this relies on imagingNights being in date
        // order.
        val nights = stats.imagingNights
        // A night with no LIGHT is a night with nothing to recommend -- say so.
        add(
            if (nights.isEmpty()) {
                "No imaging night in these logs — no LIGHT frame completed, so there is nothing to recommend."
            } else {
                "${nights.size} imaging night${plural(nights.size)}: " +
                    "${nights.first().format(DATE_FORMAT)}" +
                    (if (nights.size > 1) " to ${nights.last().format(DATE_FORMAT)}" else "") + "."
            },
        )
        // Left-out runs are only mentioned when there are some. Zero adds no line.
        if (stats.leftOutRuns > 0) {
            add("${stats.leftOutRuns} NINA run${plural(stats.leftOutRuns)} left out " +
                "(a simulator, or no LIGHT frame completed).")
        }
        // One line covers both counts, so it can read "0 steps" when only negative durations
        // occurred, or the reverse.
        if (stats.unfinishedSteps > 0 || stats.negativeDurations > 0) {
            // The reason given for unfinished steps depends on whether the log ends open.
            val openNote = if (stats.isOpenEnded) " (open where a saved night's log ends)" else " (a log still being written)"
            add("Set aside: ${stats.unfinishedSteps} step${plural(stats.unfinishedSteps)} " +
                "that never finished$openNote, ${stats.negativeDurations} with a " +
                "negative duration (a clock change).")
        }
    }

    /**
     * Builds one row per setting row in stats. Each row either offers an Apply action, shows as
     * Applied, or is greyed with no action when the config has no current value.
     */
    fun buildSettingsTable(stats: NightStats, bounds: FrameBounds): ChartData {
        val headers = listOf(
            "Setting",
            "Current (min)",
            "Recommended (min)",
            "Recommendation is based on",
            "Samples",
            "Typical (median) (s)",
            "75th percentile (s)",
            "Longest (s)",
            "Failures",
        )
        // The row order follows stats.rows. It is not sorted here.
        val rows = stats.rows.map { row ->
            val recommended = bounds.expectedMinutesFor(row.field)
            // A null current value means the config does not hold this setting. The row is greyed,
            // its cell shows a dash, and no action is offered.
            val current = row.current
            val greyed = current == null
            // A tolerance of 0.05 min means values that print the same at one decimal count as
            // already applied. For example, recommended 4.02 and current 4.0 differ by 0.02, so
            // the row shows "Applied" and no action.
            val alreadyApplied = current != null && abs(recommended - current) < 0.05
            val extraNotes = buildList {
                // A row's note explains a missing recommendation and comes first in the detail
                // text.
                row.note?.let { add("No recommendation: $it.") }
                // For slew/centre/rotate, the sample count covers every moved centring while the
                // statistics use only the full-charge bucket, so the note gives the second count
                // from row.stats.count.
                if (row.field == NinaSettingField.SLEW_CENTER_ROTATE) {
                    add(
                        "The sample count is every moved centring; the statistics " +
                            "come from the full-cost bucket's ${row.stats.count} of them.",
                    )
                }
                // The notes are joined with spaces into one detail string. With no notes, detail
                // is null rather than empty.
                if (alreadyApplied) add("The config already holds this value.")
            }
            AnalysisRow(
                cells = listOf(
                    chargeItemName(row.field),
                    formatMinutes(recommended),
                    current?.let { formatMinutes(it) } ?: "—",
                    describePercentileValue(row.percentile, row.stats),
                    describeCountedRuns(row.field, row.samples),
                    formatWholeOrDash(row.stats.median),
                    formatWholeOrDash(row.stats.p75),
                    formatWholeOrDash(row.stats.longest),
                    describeFailures(row.failures),
                ),
                style = if (greyed) LineStyle.GREYED else LineStyle.NORMAL,
                detail = extraNotes.takeIf { it.isNotEmpty() }?.joinToString(" "),
                action = if (current != null && !alreadyApplied) {
                    ActionStep.AdjustmentSuggestion(row.field, current)
                } else {
                    null
                },
                actionLabel = when {
                    alreadyApplied -> "Applied"
                    current != null -> "Apply"
                    else -> null
                },
            )
        }
        return ChartData(headers = headers, rows = rows)
    }

    /**
     * One row per slew bucket in stats.slewCells, with the minutes now charged for each bucket.
     */
    fun buildChargeTable(stats: NightStats, bounds: FrameBounds): ChartData {
        val headers = listOf(
            "Slew bucket",
            "Charged now (min)",
            "Centrings",
            "Typical (median) (s)",
            "75th percentile (s)",
            "Longest (s)",
        )
        // Charged minutes are the full charge times the bucket's fraction. With a full charge of 4
        // min, a half-charge bucket shows 2.0 and a quarter-charge bucket shows 1.0. Buckets with
        // no centrings still show, but greyed.
        val rows = stats.slewCells.map { cellRow ->
            AnalysisRow(
                cells = listOf(
                    describeChargeRule(cellRow.cell),
                    formatMinutes(bounds.fullChargeMinutes * cellRow.cell.chargeFraction),
                    cellRow.stats.count.toString(),
                    formatWholeOrDash(cellRow.stats.median),
                    formatWholeOrDash(cellRow.stats.p75),
                    formatWholeOrDash(cellRow.stats.longest),
                ),
                style = if (cellRow.stats.count == 0) LineStyle.GREYED else LineStyle.NORMAL,
            )
        }
        return ChartData(headers = headers, rows = rows)
    }

    /**
     * The wording explains the percentile in plain terms, for users who do not know the word.
     */
    fun describePercentile(percentile: Percentile): String = when (percentile) {
        Percentile.P75 -> "75th percentile — 3 in 4 took this long or less"
        Percentile.MEDIAN -> "Typical (median) — half took longer, half shorter"
    }

    /**
     * Takes the value the recommendation used for this percentile. If that statistic is null, it
     * prints a dash before " s".
     */
    fun describePercentileValue(percentile: Percentile, stats: FileSizer): String {
        val value = when (percentile) {
            Percentile.P75 -> stats.p75
            Percentile.MEDIAN -> stats.median
        }
        return "${describePercentile(percentile)}: ${formatWholeOrDash(value)} s"
    }

    /**
     * The noun agrees with the count, so 1 gives "from 1 flip" and 0 or 2 give "flips".
     */
    fun describeCountedRuns(field: NinaSettingField, count: Int): String {
        val noun = when (field) {
            NinaSettingField.SLEW_CENTER_ROTATE -> if (count == 1) "centring" else "centrings"
            NinaSettingField.MERIDIAN_FLIP -> if (count == 1) "flip" else "flips"
            NinaSettingField.DITHER -> if (count == 1) "dither" else "dithers"
            NinaSettingField.AUTOFOCUS -> if (count == 1) "run" else "runs"
        }
        return "from $count $noun"
    }

    /**
     * A zero total prints "0". Otherwise only the non-zero parts appear in fixed order. For
     * example, failed 2, interrupted 0 and unmeasured 1 give "2 failed, 1 unmeasured".
     */
    fun describeFailures(failures: FailureCounts): String =
        if (failures.total == 0) {
            "0"
        } else {
            listOfNotNull(
                failures.failed.takeIf { it > 0 }?.let { "$it failed" },
                failures.interrupted.takeIf { it > 0 }?.let { "$it interrupted" },
                failures.unmeasured.takeIf { it > 0 }?.let { "$it unmeasured" },
            ).joinToString(", ")
        }

    /**
     * Startup runs are reported apart from the mid-night runs that set the Autofocus Run charge.
     * The median prints as a dash if it is null.
     */
    fun describeStartupAutofocus(startup: FileSizer): String =
        if (startup.count == 0) {
            "No startup autofocus (before a night's first frame) in these logs."
        } else {
            "${startup.count} startup autofocus run${plural(startup.count)} (before a night's first frame), " +
                "typical (median) ${formatWholeOrDash(startup.median)} s — shown apart; the scheduler " +
                "charges Autofocus Run for mid-night runs only."
        }

    /**
     * Builds the notes, a per-night table and one row per switch check from the same evidence.
     * buildSwitchRow reads that evidence again to grey rows when there are no nights.
     */
    fun buildAutofocusSection(evidence: AutofocusEvidence): AutofocusSection {
        val notes = buildList {
            // Causes with zero runs are dropped, so "No autofocus run" is shown when every cause
            // count is zero, not just when the list is empty.
            val causes = evidence.causes.filter { it.count > 0 }
            add(
                if (causes.isEmpty()) {
                    "No autofocus run in these logs."
                } else {
                    "Autofocus runs by cause: " + causes.joinToString(" · ") { describeCause(it) } + "."
                },
            )
            // The no-night case is tested first, so a null recommendedHours only reads as
            // "periodic off" when nights exist.
            if (evidence.nights.isEmpty()) {
                add("No imaging night, so no periodic interval can be recommended.")
            } else if (evidence.recommendedHours == null) {
                add("Recommended periodic autofocus: off — the typical (median) night had no run for " +
                    "a cause the scheduler cannot predict.")
            } else {
                // The detail values use dashes when absent. A null longest interval reads as a
                // quiet night, one with no countable run.
                val recommended = formatHours(evidence.recommendedHours)
                val nightCount = evidence.nights.size
                val pooled = evidence.pooledHours?.let { formatHours(it) } ?: "—"
                val shortest = evidence.shortestHours?.let { formatHours(it) } ?: "—"
                val longest = evidence.longestHours?.let { formatHours(it) } ?: "none (a quiet night)"
                add("Recommended periodic interval: $recommended — the typical (median) night's imaging " +
                    "hours per run the scheduler cannot predict (over $nightCount night${plural(nightCount)}; " +
                    "pooled $pooled, shortest $shortest, longest $longest).")
            }
            // This caveat is always added, whatever the recommendation.
            add("This is an average reserved on a fixed beat; real runs cluster on cooling nights and in " +
                "the hours after dusk, which the scheduler does not model.")
        }
        val headers = listOf(
            "Night",
            "Imaging span (h)",
            "Σ LIGHT (h)",
            "Runs counted toward the interval",
            "Interval (h)",
            "Failed mid-night runs",
        )
        // A night with no interval prints "none (∞)". Its failed-run cell sums the counts of all
        // its failed-run groups.
        val rows = evidence.nights.map { night ->
            AnalysisRow(
                cells = listOf(
                    night.date.format(DATE_FORMAT),
                    formatTenths(night.spanHours),
                    formatTenths(night.lightHours),
                    night.countedRuns.toString(),
                    night.intervalHours?.let { formatTenths(it) } ?: "none (∞)",
                    night.failedRuns.sumOf { it.count }.toString(),
                ),
            )
        }
        val switches = evidence.switches.map { check -> buildSwitchRow(check, evidence) }
        return AutofocusSection(
            notes = notes,
            table = ChartData(headers = headers, rows = rows),
            switches = switches,
        )
    }

    /**
     * Starts from a neutral row, then adds an action or label by switch kind. With no imaging
     * nights, it returns the greyed row before any suggestion is looked at.
     */
    fun buildSwitchRow(check: SwitchCheck, evidence: AutofocusEvidence): SwitchRow {
        val hasNights = evidence.nights.isNotEmpty()
        val row = SwitchRow(
            kind = check.kind,
            explanation = check.explanation,
            style = LineStyle.NORMAL,
            action = null,
            actionLabel = null,
            title = describeSwitchKind(check.kind),
            current = describeCurrentSetting(check),
            observed = if (hasNights) describeObserved(check) else "no imaging night in these logs",
            suggested = if (hasNights) describeSuggested(check) else "—",
        )
        // Without nights, no action or label is offered, even if a suggestion exists.
        if (!hasNights) {
            return row.copy(style = LineStyle.GREYED)
        }
        // The "Consistent" label is only used by the filter-change and after-slew kinds, and only
        // when no change is suggested.
        val consistent = if (check.verdict == SwitchVerdict.CONSISTENT) row.copy(actionLabel = "Consistent") else row
        return when (check.kind) {
            // The conditions row is only informational and never gets an action or label.
            SwitchKind.CONDITIONS -> row
            SwitchKind.PERIODIC -> {
                val suggestOn = check.suggestedOn == true
                val suggestedHours = check.suggestedHours
                // If "on" is suggested, it counts as applied only when the switch is on and both
                // hour values exist within 0.05 h. For example, current 2.0 and suggested 2.03
                // match. If "off" is suggested, only an explicit false counts, so an unreadable
                // (null) switch still gets Apply.
                val applied = if (suggestOn) {
                    check.currentOn == true && suggestedHours != null && check.currentHours != null &&
                        abs(check.currentHours - suggestedHours) < 0.05
                } else {
                    check.currentOn == false
                }
                when {
                    // A null suggestion gives a plain row before the applied check, so it never
                    // shows "Applied".
                    check.suggestedOn == null -> row
                    applied -> row.copy(actionLabel = "Applied")
                    // suggestedHours may be null here, and describeAction then leaves out the
                    // interval.
                    suggestOn -> row.copy(
                        action = ActionStep.PeriodicAutofocus(true, suggestedHours),
                        actionLabel = "Apply",
                    )
                    else -> row.copy(
                        action = ActionStep.PeriodicAutofocus(false, null),
                        actionLabel = "Apply",
                    )
                }
            }
            // A non-null suggestion always offers Apply for that value, even when it equals the
            // current setting. No suggestion falls back to the Consistent label or to the plain
            // row.
            SwitchKind.FILTER_CHANGE -> check.suggestedOn?.let { on ->
                row.copy(action = ActionStep.AutofocusOnFilterChange(on), actionLabel = "Apply")
            } ?: consistent
            SwitchKind.AFTER_SLEW -> check.suggestedOn?.let { on ->
                row.copy(action = ActionStep.AutofocusAfterSlew(on), actionLabel = "Apply")
            } ?: consistent
        }
    }

    fun describeSwitchKind(kind: SwitchKind): String = when (kind) {
        SwitchKind.CONDITIONS -> "Other causes"
        SwitchKind.PERIODIC -> "Periodic"
        SwitchKind.FILTER_CHANGE -> "On every filter change"
        SwitchKind.AFTER_SLEW -> "After every slew"
    }

    /**
     * The null case comes first, which lets the later branches use currentOn as a plain Boolean.
     */
    private fun describeCurrentSetting(check: SwitchCheck): String = when {
        check.currentOn == null -> "—"
        check.kind == SwitchKind.PERIODIC && check.currentOn ->
            "on, every ${check.currentHours?.let { formatHours(it) } ?: "—"}"
        else -> if (check.currentOn) "on" else "off"
    }

    /**
     * runs counts mid-night runs. The sentence shape changes by kind: a count for conditions, a
     * time-based wording for periodic, and fired/never fired for the switches.
     */
    private fun describeObserved(check: SwitchCheck): String {
        val runs = check.midNightRuns
        val times = if (runs == 1) "once" else "$runs times"
        return when (check.kind) {
            SwitchKind.CONDITIONS -> if (runs == 0) "none" else "$runs run${plural(runs)}"
            SwitchKind.PERIODIC -> if (runs == 0) "no time-based run fired" else "a time-based run fired $times mid-night"
            else -> if (runs == 0) "never fired mid-night" else "fired $times mid-night"
        }
    }

    /**
     * For the two switch kinds, a null suggestion reads "keep", matching the row that gets no
     * Apply action.
     */
    private fun describeSuggested(check: SwitchCheck): String = when (check.kind) {
        SwitchKind.CONDITIONS -> "—"
        SwitchKind.PERIODIC -> when (check.suggestedOn) {
            true -> "on, every ${check.suggestedHours?.let { formatHours(it) } ?: "—"}"
            false -> "off"
            null -> "—"
        }
        else -> when (check.suggestedOn) {
            true -> "on"
            false -> "off"
            null -> "keep"
        }
    }

    /**
     * Builds one table row per breakdown entry, plus notes for time that is not in those rows.
     */
    fun buildTimeBreakdown(breakdown: TimeBreakdown): TimeBreakdownSection {
        val headers = listOf(
            "Item",
            "Typical (median) min / night",
            "Total (min)",
            "Count",
            "Charged by",
        )
        // An entry with no charging field shows "none", which the first note below explains.
        // Emphasised entries keep their emphasis style.
        val rows = breakdown.rows.map { usage ->
            AnalysisRow(
                cells = listOf(
                    usage.label,
                    formatTenths(usage.typicalPerNight),
                    formatWholeOrDash(usage.totalMinutes),
                    usage.count.toString(),
                    usage.field?.let { chargeItemName(it) } ?: "none",
                ),
                style = if (usage.emphasized) LineStyle.EMPHASIS else LineStyle.NORMAL,
                detail = usage.note,
            )
        }
        val notes = buildList {
            add("Rows marked as charged by none are time the night really spends that no Imaging Session setting reserves.")
            // Weather holds are counted apart from the table rows. The note only appears when
            // there is at least one hold.
            if (breakdown.weatherHolds > 0) {
                add("${breakdown.weatherHolds} weather hold${plural(breakdown.weatherHolds)} " +
                    "between frames (${formatTenths(breakdown.weatherMinutes)} min) — weather, " +
                    "never a setting, and not in the rows above.")
            }
            // Adds one note per interruption cause group, with how many frames, minutes and nights
            // it covers.
            for (nested in breakdown.interruptedFrames) {
                add("${nested.count} LIGHT frame${plural(nested.count)} interrupted by " +
                    "${nested.cause.label} (${formatTenths(nested.minutes)} min spent in " +
                    "them) on ${nested.nights.size} night${plural(nested.nights.size)} — " +
                    "never counted as collected.")
            }
            // These notes split part of the "No item running" row out, as interrupted frame time.
            for (nested in breakdown.noItemFrames) {
                add("Of the \"No item running\" row, ${formatTenths(nested.minutes)} min " +
                    "is ${nested.count} interrupted LIGHT frame${plural(nested.count)} " +
                    "(${nested.cause.label}) — the frame's own time, not the sequencer idling.")
            }
            // Failed autofocus runs are only mentioned when there are some.
            if (breakdown.failedAutofocus > 0) {
                add("${breakdown.failedAutofocus} failed autofocus run" +
                    "${plural(breakdown.failedAutofocus)} (${formatTenths(breakdown.failedAutofocusMinutes)} min).")
            }
        }
        return TimeBreakdownSection(table = ChartData(headers, rows), notes = notes)
    }

    /**
     * With no centrings, one line is returned. Otherwise, five lines cover counts, per-phase
     * spread, time, correction rounds and logged tolerances.
     */
    fun summarizeCentring(centring: CentringSummary): List<String> = buildList {
        if (centring.rows.isEmpty()) {
            add("No centring in these logs.")
        } else {
            // The total is the number of centring rows. The finished count comes separately from
            // the summary.
            add("${centring.rows.size} centrings (${centring.finishedCount} finished); " +
                "${describeTypicalAndHighest(centring.perNight, "per night")}.")
            // Median / p90 / highest for each phase of a centring.
            add("Per centring: slews ${describeTimingSpread(centring.slews)}, rotations " +
                "${describeTimingSpread(centring.rotations)}, plate solves " +
                "${describeTimingSpread(centring.plateSolves)} (typical (median) / " +
                "90th percentile — 9 in 10 took this many or fewer / highest).")
            // What the typical centring spends its time on.
            val share = centring.centringShare
                ?.let { " (${"%.0f".format(Locale.ROOT, it * 100)} % of centring time)" }
                .orEmpty()
            // The share is a fraction that prints as a whole percentage. For example, 0.63 gives "
            // (63 % of centring time)". A null share adds nothing.
            add(
                "Time: first move ${formatWholeOrDash(centring.firstMove.median)} s typical " +
                    "(median)$share; a correction round " +
                    "${formatWholeOrDash(centring.correction.median)} s (re-slew " +
                    "${formatWholeOrDash(centring.reSlew.median)} s, rotate " +
                    "${formatWholeOrDash(centring.rotate.median)} s).",
            )
            // Correction rounds by what drove them.
            add(
                "Correction rounds: ${centring.positionRounds} driven by position, " +
                    "${centring.rotationRounds} by rotation.",
            )
            // NINA's tolerances as logged: rotator in degrees, centring in arcmin.
            val rotatorTolerance = centring.rotatorTolerance?.let { "${it}°" } ?: "not stated"
            // Tolerances print as logged, without rounding. A missing one reads "not stated".
            val centringTolerance = centring.centringTolerance?.let { "${it}′" } ?: "not stated"
            // toLong cuts off any fraction, so a 2.5 s solve exposure prints "2 s".
            val solveExposure = centring.solveExposure?.let { "${it.toLong()} s" } ?: "not stated"
            add("NINA's tolerances as logged: rotator $rotatorTolerance, centring " +
                "$centringTolerance, solve exposure $solveExposure.")
        }
    }

    /**
     * A count above zero is taken to mean median and longest are present. The !! would throw if a
     * non-empty FileSizer had null values. describeTimingSpread follows the same rule for median
     * and p90.
     */
    private fun describeTypicalAndHighest(stats: FileSizer, per: String): String =
        if (stats.count == 0) {
            "none $per"
        } else {
            "${formatTenths(stats.median!!)} typical (median), ${formatTenths(stats.longest!!)} " +
                "highest $per"
        }

    /** "median / p90 / highest". */
    private fun describeTimingSpread(spread: TimingSpread): String =
        if (spread.count == 0) {
            "—"
        } else {
            "${formatTenths(spread.median!!)} / ${formatTenths(spread.p90!!)} / ${spread.highest}"
        }

    /**
     * Builds the finding's summary, then labels in a fixed order: achieved error, rotator angles,
     * the plugin's measured offsets, and the log's pair estimate. After that come event lines.
     */
    fun buildFindingRow(plan: GroupingPlan, filterOffsetsFile: LogFile?): AnalysisItem {
        // The summary gives three rates from the plan: total minutes, minutes per imaging night
        // and minutes per affected night.
        val summary = "${plan.timesCount} time${plural(plan.timesCount)} on " +
            "${plan.affectedNights} of ${plan.imagingNights} night${plural(plan.imagingNights)}: " +
            "about ${formatTenths(plan.totalMinutes)} min in all (${formatTenths(plan.perImagingNight)} " +
            "per imaging night, ${formatTenths(plan.perAffectedNight)} per affected night)."
        val labels = buildList {
            // What one more round would leave: 75th percentile of the
            // achieved error, against NINA's logged tolerance.
            plan.achievedError?.let { error ->
                val p75 = "%.3g".format(Locale.ROOT, error.p75)
                // The p75 error prints to three significant digits with "%.3g", so 0.012345 shows
                // as "0.0123". A missing tolerance reads "not stated".
                val tolerance = error.tolerance?.let { "$it ${error.unit}" } ?: "not stated"
                add(
                    "Achieved error one more round: 75th percentile (3 in 4 were this small " +
                        "or smaller) $p75 ${error.unit} over ${error.samples} samples; NINA's " +
                        "tolerance $tolerance; suggested ${error.suggested} ${error.unit}; " +
                        "${error.savedRounds} correction round${plural(error.savedRounds)} " +
                        "would have been saved.",
                )
            }
            // The rotator-vs-sky angle notes.
            plan.rotator?.let { angles -> addAll(describeRotatorAngles(angles)) }
            // The plugin's own measured offsets, beside the adjacent-pair
            // estimate from the logs.
            if (plan.thresholds == FrameThresholds.FILTER_OFFSETS && filterOffsetsFile != null) {
                // The plugin's own offsets are only attached to filter-offset findings, and only
                // when its file was supplied.
                addAll(FilterOffsetsFile.describe(filterOffsetsFile))
            }
            // The adjacent-pair filter offset estimate from the logs.
            plan.offsets?.let { profile -> addAll(describeOffsetPairs(profile)) }
        }
        // The finding's log lines, at most six, then a count of the rest.
        val details = plan.events.take(6).map { event ->
            "${event.time.format(TIME_FORMAT)}  ${event.label}"
        } + if (plan.events.size > 6) {
            listOf("… and ${plan.events.size - 6} more")
        } else {
            emptyList()
        }
        // valueA, valueB and valueC are passed as expected, current and largestMinutes.
        return AnalysisItem(
            kind = plan.thresholds,
            title = plan.thresholds.title,
            summary = summary,
            expected = plan.valueA,
            current = plan.valueB,
            largestMinutes = plan.valueC,
            labels = labels,
            details = details,
        )
    }

    /**
     * Each part is optional and added only when its data exists. The angle's extra notes always
     * come last.
     */
    fun describeRotatorAngles(angles: RotatorAngles): List<String> = buildList {
        angles.offsetDeg?.let { offset ->
            add("Mechanical − sky angle offset ${formatTenths(offset)}° (mod 180, from " +
                "${angles.logLines} log line${plural(angles.logLines)}).")
        }
        if (angles.startRanges.isNotEmpty()) {
            add("Range start the log implies: ${describeAngleRanges(angles.startRanges)}.")
        }
        if (angles.acceptableRanges.isNotEmpty()) {
            add("Acceptable range starts (edge ≥ ${formatTenths(angles.edgeDeg)}° from every " +
                "target): ${describeAngleRanges(angles.acceptableRanges)}.")
        }
        val clearance = angles.clearanceDeg
        // The widest-clearance line needs both the angle list and a clearance value. Either one
        // alone adds nothing.
        if (angles.widestAngles.isNotEmpty() && clearance != null) {
            add("Widest clearance (${formatTenths(clearance)}°): " +
                "${angles.widestAngles.joinToString(", ") { formatDegrees(it) }}.")
        }
        addAll(angles.extraNotes)
    }

    /**
     * The adjacent-pair offset estimate from the logs, then the profile's own notes.
     */
    fun describeOffsetPairs(profile: FilterOffsetsProfile): List<String> = buildList {
        // Without a reference filter or any pairs, only the profile's extra notes are returned.
        profile.reference?.let { reference ->
            if (profile.pairs.isNotEmpty()) {
                add(
                    "Adjacent-pair estimate from the logs, relative to $reference — not " +
                        "bracketed, so drift is in every number; check it in NINA's own offset " +
                        "calculator (from ${profile.pairCount} pair${plural(profile.pairCount)} " +
                        "of autofocus runs through different filters, at most ${profile.maxMinutes} " +
                        "min and ${formatTenths(profile.maxTempDiff)} °C apart):",
                )
                // A filter with one pair shows just "(1 pair)". With more, it shows the median
                // step count with its low-to-high range.
                profile.pairs.forEach { pair ->
                    val evidence = if (pair.pairCount == 1) {
                        " (1 pair)"
                    } else {
                        " (median of ${pair.pairCount} pairs, " +
                            "${formatTenths(pair.low)} to ${formatTenths(pair.high)})"
                    }
                    add("${pair.filter}: ${formatTenths(pair.steps)} steps$evidence")
                }
            }
        }
        addAll(profile.extra)
    }

    private fun describeAngleRanges(ranges: List<StartInterval>): String =
        ranges.joinToString(", ") { formatAngleRange(it) }

    /**
     * Equal ends print as one angle, so 30 to 30 gives "30°", and 30 to 45 gives "30°–45°".
     */
    private fun formatAngleRange(range: StartInterval): String =
        if (range.fromDeg == range.toDeg) "${range.fromDeg}°" else "${range.fromDeg}°–${range.toDeg}°"

    /**
     * Rows go measures first, then subtotals, then one total row last. Each group has its own line
     * style so the table can set subtotals and the total apart.
     */
    fun buildNightTable(night: NightRecord): ReportSection {
        val headers = listOf("Target", "Filter", "Planned", "Actual", "Δ", "Note")
        val rows = buildList {
            night.measureRequests.forEach { measure ->
                add(
                    AnalysisRow(
                        cells = listOf(
                            measure.target,
                            measure.filter,
                            measure.planned?.describe() ?: "—",
                            measure.actual.describe(),
                            measure.delta?.let { signedCount(it) }.orEmpty(),
                            measure.note.orEmpty(),
                        ),
                        style = if (measure.greyed) LineStyle.GREYED else LineStyle.NORMAL,
                    ),
                )
            }
            night.subtotals.forEach { subtotal ->
                add(
                    AnalysisRow(
                        cells = listOf(
                            "${subtotal.label} subtotal",
                            "",
                            subtotal.planned?.describe() ?: "—",
                            subtotal.actual.describe(),
                            subtotal.delta?.let { signedCount(it) }.orEmpty(),
                            "",
                        ),
                        style = LineStyle.SUBTOTAL,
                    ),
                )
            }
            val total = night.total
            add(
                AnalysisRow(
                    cells = listOf(
                        total.label,
                        "",
                        total.planned?.describe() ?: "—",
                        total.actual.describe(),
                        total.delta?.let { signedCount(it) }.orEmpty(),
                        "",
                    ),
                    style = LineStyle.TOTAL,
                ),
            )
        }
        // Adjustments smaller than 0.05 min either way are dropped, because they would print as
        // 0.0 at one decimal.
        val footnotes = night.adjustments
            .filter { abs(it.minutes) >= 0.05 }
            .map { adjustment ->
                val charged = adjustment.field?.let { "  [charged by ${chargeItemName(it)}]" }.orEmpty()
                "${formatTenths(adjustment.minutes)} min  ${adjustment.label}$charged"
            }
        // The title joins the night's date and status text. The plan lines come from
        // NightReportBuilder2.describePlans.
        return ReportSection(
            night = night.date,
            title = "${night.date.format(DATE_FORMAT)} — ${night.statusText}",
            planLines = NightReportBuilder2.describePlans(night),
            table = ChartData(headers = headers, rows = rows),
            footnotes = footnotes,
        )
    }

    /**
     * Only positive values get a plus sign, so zero prints "0" and negatives keep their own minus.
     */
    private fun signedCount(value: Int): String = if (value > 0) "+$value" else "$value"

    /**
     * Every count except exactly 1, including 0, takes the plural "s".
     */
    private fun plural(n: Int): String = if (n == 1) "" else "s"

    /**
     * One decimal with a dot, whatever the locale.
     */
    private fun formatMinutes(value: Double): String = "%.1f".format(Locale.ROOT, value)

    /** Hours with at most two decimals and at least one. */
    private fun formatHours(value: Double): String {
        // At most two places, trailing zeros dropped, at least one kept.
        val short = "%.2f".format(Locale.ROOT, value)
            .trimEnd('0')
            .trimEnd('.')
            .let { if ('.' in it) it else "$it.0" }
        // Examples: 1.50 gives "1.5 h", 2.00 gives "2.0 h", and 0.25 stays "0.25 h".
        return "$short h"
    }

    /** One decimal. */
    private fun formatTenths(value: Double): String = "%.1f".format(Locale.ROOT, value)

    /**
     * Rounds to a whole number, so 12.6 prints "13". A null value prints a dash.
     */
    private fun formatWholeOrDash(value: Double?): String =
        value?.let { "%.0f".format(Locale.ROOT, it) } ?: "—"

    /**
     * Gives the cause label, its run count and its minutes at one decimal, for the " · "-joined
     * autofocus cause line.
     */
    private fun describeCause(cause: CauseCount): String =
        "${cause.cause.label} ${cause.count} (${formatMinutes(cause.minutes)} min)"

    /**
     * Whole degrees only, used for the widest-clearance angles.
     */
    private fun formatDegrees(degrees: Int): String = "${degrees}°"
}
