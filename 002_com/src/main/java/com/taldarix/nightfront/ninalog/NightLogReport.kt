/*
 * Turns the stored NINA log state and the change analyser's results into the text, rows and badges
 * of the overheads tab. buildReport is the entry point: it asks ChangeAnalyzer for a change
 * timeline, per-setting recommendations and a moving window over recent nights, then passes those
 * same three results to each builder below. Every builder is stateless and only reads its inputs;
 * the only shared state is the fixed date pattern and the autofocus label map. The private helpers
 * at the end give all numbers one decimal place, percentages and plurals in one consistent form.
 */
package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Renders the overheads tab's text from the stored [NinaLogState] and the analyser's results.
 */
object NightLogReport {

    /**
     * Gives an unpadded day, an English month abbreviation and a four-digit year, whatever the
     * device locale is.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    // Labels for the autofocus toggles, keyed by field name.
    private val autofocusLabels = mapOf(
        "autofocusPeriodicEnabled" to "Periodic autofocus",
        "autofocusOnFilterChange" to "Autofocus on every filter change",
        "autofocusAfterSlew" to "Autofocus after every slew",
    )

    /** Build the overheads tab from the analyser's window and timeline. */
    fun buildReport(
        state: NinaLogState,
        current: OverheadCurrentValues,
        plannedByDate: Map<LocalDate, Double>,
        zone: ZoneId = ZoneId.systemDefault(),
        limit: Int = 10,
    ): OverheadInsightsView {
        // The timeline is built once and reused by the recommendations and by every change-point
        // entry, so all parts of the tab see the same change points.
        val timeline = ChangeAnalyzer.buildTimeline(state)
        val rows = ChangeAnalyzer.buildRecommendations(state, current, timeline)
        // The window covers only the last `limit` nights. It feeds both the prediction-error view
        // and the first column of the recency view.
        val window = ChangeAnalyzer.buildReport(
            state = state,
            current = current,
            actualMinutes = plannedByDate,
            lastNights = limit,
        )

        // Sorting by `at`, newest first, and keeping four means only the newest four change points
        // get full detail. The rest are reported only as a count, which coerceAtLeast keeps from
        // going below zero.
        val newestFirst = timeline
            .sortedWith { x, y -> y.at.compareTo(x.at) }
            .take(4)

        // When the ledger could not be read, the recommendation table is left empty and the
        // discard note is dropped in favour of the ledger note. Badges, prediction error and
        // recency are still built from the same rows.
        val unreadable = state.unreadable != null

        return OverheadInsightsView(
            badges = rows.map { buildRecommendation(it, current, zone) },
            predictionError = buildComparison(state, window, plannedByDate),
            recency = buildRecentChanges(rows, window, zone),
            changePoints = newestFirst.map {
                // Each detailed change point receives the whole timeline, not only the four shown,
                // so its before and after comparison can look at neighbouring changes.
                buildEntryDetail(state, current, it, plannedByDate, timeline, zone)
            },
            olderChangePoints = (timeline.size - newestFirst.size).coerceAtLeast(0),
            recommendations = if (unreadable) {
                TableView(emptyList(), emptyList())
            } else {
                buildRecommendations(rows, current, zone)
            },
            discardNote = if (unreadable) null else describeDiscardCutoff(state, zone),
            ledgerNote = if (unreadable) {
                "Recommendations need the overhead ledger, which could not be read."
            } else {
                null
            },
        )
    }

    /**
     * Every recommendation as one table row: the configured value, the suggestion, its timing and
     * the era it was read from.
     */
    fun buildRecommendations(
        rows: List<EraRow>,
        current: OverheadCurrentValues,
        zone: ZoneId,
    ): TableView {
        // This column order must match the order of the cells built for each row below.
        val columns = listOf(
            ReportColumns.settingColumn,
            ReportColumns.configMinutesColumn,
            ReportColumns.suggestedMinutesColumn,
            ReportColumns.basedOnColumn,
            ReportColumns.eraColumn,
        )

        val cellRows = rows.map { entry ->
            val row = entry.row
            val suggested = row.recommendedMinutes
            val config = current.minutesFor(row.setting)
            // Counts as aligned when the configured and suggested minutes differ by less than
            // 0.05, below the 0.1 step that formatNumber shows. For example, 5.0 against 5.04 is
            // aligned, but 5.0 against 5.06 is not. A missing suggestion is never aligned.
            val aligned = suggested?.let { abs(config - it) < 0.05 } == true
            // Joins the missing-suggestion reason, the era explanation and the timing-source note,
            // dropping any that are null. An all-blank result becomes a null note.
            val note = listOfNotNull(
                if (suggested == null) "No suggestion yet: ${row.belowThreshold ?: "too few samples"}." else null,
                describeEra(entry, zone),
                AnalysisReport.timingSourceNote(row),
            ).joinToString(" ").takeIf { it.isNotBlank() }

            // A row with no suggestion is greyed and has no action. An aligned row shows "Applied"
            // without an action, and only a differing suggestion offers a SetMinutes action.
            TableRowView(
                cells = listOf(
                    AnalysisReport.chargeLabel(row.setting),
                    formatNumber(config),
                    suggested?.let { formatNumber(it) } ?: "—",
                    AnalysisReport.describeTiming(row),
                    entry.era.from?.let { "since ${formatDate(it, zone)}" } ?: "all the logs read",
                ),
                style = if (suggested == null) RowStyle.GREYED else RowStyle.NORMAL,
                note = note,
                apply = suggested?.takeIf { !aligned }?.let { OverheadSetting.SetMinutes(row.setting, it) },
                applyLabel = when {
                    aligned -> "Applied"
                    suggested != null -> "Apply"
                    else -> null
                },
            )
        }

        return TableView(columns = columns, rows = cellRows)
    }

    /** The same recommendation as one line. */
    fun buildRecommendation(
        recommendation: EraRow,
        current: OverheadCurrentValues,
        zone: ZoneId,
    ): SettingBadge {
        val row = recommendation.row
        val label = AnalysisReport.chargeLabel(row.setting)
        val suggested = row.recommendedMinutes
        val timing = AnalysisReport.describeTiming(row)
        val since = recommendation.era.from?.let { "since ${formatDate(it, zone)}" } ?: "over all the logs read"

        // Without a suggestion the badge only explains why, with no action, note or hint.
        if (suggested == null) {
            val why = row.belowThreshold ?: "too few samples"
            return SettingBadge(
                setting = row.setting,
                text = "$label: the logs cannot suggest a value yet — $why.",
                apply = null,
                note = null,
            )
        }

        val config = current.minutesFor(row.setting)
        // Uses the same 0.05 tolerance as the table, so a badge and its table row always agree on
        // whether the setting is applied.
        val aligned = abs(config - suggested) < 0.05
        val text = if (aligned) {
            "$label: the logs agree with ${formatNumber(config)} min ($timing, $since)."
        } else {
            "$label: logs suggest ${formatNumber(suggested)} min ($timing, $since) — " +
                "now ${formatNumber(config)} min."
        }

        // The apply action and the hint are set only when the configured value differs from the
        // suggestion.
        return SettingBadge(
            setting = row.setting,
            text = text,
            apply = if (aligned) null else OverheadSetting.SetMinutes(row.setting, suggested),
            note = describeEra(recommendation, zone),
            hint = if (aligned) null else "Logs suggest ${formatNumber(suggested)} min ($timing)",
        )
    }

    /** The planned-time prediction against the delivered night, per night. */
    fun buildComparison(
        state: NinaLogState,
        window: MovingWindow,
        plannedByDate: Map<LocalDate, Double>,
    ): PredictionErrorView {
        val nightsByDate = state.nightsByDate

        // Dates in the window that have no stored night are skipped, so perNight can be shorter
        // than the window.
        val perNight = window.nights.mapNotNull { date ->
            val night = nightsByDate[date] ?: return@mapNotNull null
            // A darkness of zero or less is treated as missing, which avoids dividing by zero. The
            // planned fraction is the planned value over the darkness seconds. For example, 18000
            // against 36000 darkness seconds gives 0.5.
            val darkness = night.darknessSec?.takeIf { it > 0 }
            val planned = plannedByDate[date]?.let { darkness?.let { seconds -> it / seconds } }
            NightErrorRow(
                night = date,
                planned = planned,
                actual = night.lightPerDarknessSec(),
                weatherHold = night.weatherHold,
            )
        }

        val series = window.series
        // weatherHold has three states: true means held, false means usable, and null means the
        // night was read before holds were recorded. Only the usable nights' non-null errors enter
        // the mean.
        val held = perNight.count { it.weatherHold == true }
        val kept = perNight.filter { it.weatherHold == false }.mapNotNull { it.error }
        val undated = perNight.count { it.weatherHold == null }
        val exclusions = describeExclusions(held, undated)

        // Below this many kept nights the mean error is not stated.
        val minimumPairs = 3
        // The order of the branches matters. An empty window is checked first. Enough kept pairs
        // then wins even if some nights were held. Next come all-held, then no plan at all, and
        // finally the shortage message.
        val headline = when {
            perNight.isEmpty() ->
                "No imaging night has been stored yet, so there is nothing to compare the plan with."

            // Averages the kept errors. For example, 0.05, 0.03 and -0.02 give 0.02, shown as "2.0
            // points higher".
            kept.size >= minimumPairs -> {
                val mean = kept.average()
                "Over the last ${formatCount(perNight.size, "imaging night")}, the planned time on " +
                    "sensor was ${formatPointDelta(mean)} than the time NINA collected, in points " +
                    "of the night's darkness (an average over ${formatCount(kept.size, "night")} " +
                    "with a kept plan and no weather hold$exclusions)."
            }

            held == perNight.size ->
                "Every one of the last ${formatCount(perNight.size, "imaging night")} was held by " +
                    "weather, so the prediction cannot be compared yet."

            // nightsWithPlan comes from the window's series, not from perNight.
            series.nightsWithPlan == 0 -> {
                val collected = series.meanActualFraction
                    ?.let { "; NINA collected ${formatPercent(it)} of the darkness on average" }
                    ?: ""
                "No plan was kept for these ${formatCount(perNight.size, "imaging night")}, " +
                    "so the prediction cannot be compared yet$collected."
            }

            else -> {
                // Reads "None" when no night qualifies and "Only n" otherwise, with the verb
                // matched to the count.
                val scope = if (kept.isEmpty()) "None" else "Only ${kept.size}"
                "$scope of the last ${formatCount(perNight.size, "imaging night")} " +
                    "${if (kept.size == 1) "has" else "have"} both a kept plan and no weather hold, " +
                    "fewer than $minimumPairs, so the prediction cannot be compared yet$exclusions."
            }
        }

        val nightLines = perNight.map { row ->
            buildString {
                append(row.night.format(dateFormat))
                append(": ")
                // Both figures give a full comparison and a collected figure alone says no plan
                // was kept. A night with only a planned figure, or with neither, falls through to
                // "no usable darkness figure".
                if (row.planned != null && row.actual != null) {
                    append("planned ")
                    append(formatPercent(row.planned))
                    append(", collected ")
                    append(formatPercent(row.actual))
                    append(" (the plan was ")
                    append(formatPointDelta(row.error!!))
                    append(").")
                } else if (row.actual != null) {
                    append("collected ")
                    append(formatPercent(row.actual))
                    append(" — no plan was kept to compare.")
                } else {
                    append("no usable darkness figure.")
                }
                // The held marker is appended after whichever branch ran.
                if (row.weatherHold == true) append(" Weather-held night, left out of the average.")
            }
        }

        return PredictionErrorView(
            headline = headline,
            nights = perNight,
            lines = nightLines,
        )
    }

    /**
     * Each overhead over two windows: the last handful of nights, and the stretch since the most
     * recent change that could move it.
     */
    fun buildRecentChanges(
        rows: List<EraRow>,
        window: MovingWindow,
        zone: ZoneId,
    ): RecencyView {
        // Expects exactly one row per OverheadDelayKind in both rows and window.rows. first throws
        // NoSuchElementException if a kind is missing from either list.
        val entries = OverheadDelayKind.entries.map { setting ->
            val current = rows.first { it.row.setting == setting }
            val recent = window.rows.first { it.setting == setting }

            RecencyRow(
                setting = AnalysisReport.chargeLabel(setting),
                recent = describeValue(recent),
                currentEra = buildString {
                    append(describeValue(current.row))
                    append(current.era.from?.let { " (since ${formatDate(it, zone)})" } ?: " (all the logs read)")
                    // Flags a recommendation taken from the previous era because the current one
                    // has too few samples.
                    if (current.usedPreviousEra) append(" — the era before, the current one is too thin")
                },
            )
        }

        return RecencyView(
            title = "Recent nights against since the last change",
            note = "The first column looks only at the last " +
                "${formatCount(window.nights.size, "imaging night")}; the second at the stretch since the " +
                "most recent change that could move that measurement. A setting that moved recently " +
                "shows up here before the all-time figures would show it.",
            rows = entries,
        )
    }

    /**
     * Still shows the timing description when there is no suggestion, so the reader can see what
     * was measured.
     */
    private fun describeValue(row: OverheadRow): String =
        row.recommendedMinutes?.let { "${formatNumber(it)} min (${AnalysisReport.describeTiming(row)})" }
            ?: "too few samples (${AnalysisReport.describeTiming(row)})"

    /** One change point: what changed, and what the overheads and the nights did before and after. */
    fun buildEntryDetail(
        state: NinaLogState,
        current: OverheadCurrentValues,
        change: ChangePoint,
        plannedByDate: Map<LocalDate, Double>,
        timeline: List<ChangePoint>,
        zone: ZoneId,
    ): ChangePointView {
        // The planned-by-date map is handed to the analyser as its actualMinutes argument.
        val comparison = ChangeAnalyzer.buildChangeComparison(
            state = state,
            current = current,
            change = change,
            actualMinutes = plannedByDate,
            timeline = timeline,
        )

        val lines = mutableListOf<String>()
        // Adds one line per compared setting, and the time-on-sensor line always comes last.
        for (side in comparison.settings) {
            lines += "${AnalysisReport.chargeLabel(side.setting)} — before: " +
                "${describeOutcome(side.before)}; after: ${describeOutcome(side.after)}."
        }

        val nights = comparison.nights
        lines += "Time on sensor per night — before: " +
            "${describeComparisonLine(nights.before, nights.beforeWhy, nights.beforeHolds)}; " +
            "after: ${describeComparisonLine(nights.after, nights.afterWhy, nights.afterHolds)}."

        return ChangePointView(
            title = "${formatDate(change.at, zone)} — ${describeChange(change)}",
            lines = lines,
        )
    }

    /** States which era a recommendation was read from. */
    fun describeEra(recommendation: EraRow, zone: ZoneId): String? {
        // When the current era was used, the row's own note is returned, which may be null.
        if (!recommendation.usedPreviousEra) return recommendation.note

        // The "since" clause, with its cause when a change started the era, appears only if the
        // current era has a start instant.
        val since = recommendation.currentEra.from?.let {
            val cause = recommendation.currentEra.startedBy?.let { change -> " (${describeChange(change)})" } ?: ""
            ", since ${formatDate(it, zone)}$cause,"
        } ?: ""
        val samples = recommendation.currentEraSamples
        // For example, 1 sample gives "holds 1 sample", and 2 samples give "holds 2 samples, fewer
        // than" the setting's minimum.
        return "The current era$since holds $samples sample${if (samples == 1) "" else "s"}, " +
            "fewer than ${Blocker.minimumSamples(recommendation.row.setting)}; " +
            "this recommendation is from the era before it."
    }

    /**
     * Applied and edited settings read with their label and their from and to values; anything
     * else keeps its own description.
     */
    fun describeChange(change: ChangePoint): String {
        // Only applied changes and config edits are reworded; every other kind keeps its own
        // description. A change without a subject also falls back to that description.
        val prefix = when (change.kind) {
            ChangeKind.APPLY -> "Applied: "
            ChangeKind.CONFIG_EDIT -> "Edited: "
            else -> return change.describe
        }
        val subject = change.subject ?: return change.describe
        val from = change.from ?: "—"
        val to = change.to ?: "—"

        // Subjects are matched in this order: overhead field names first, then the autofocus
        // toggles, then the interval hours, and otherwise the change's own description. For
        // example, editing autofocusAfterSlew from "false" to "true" reads "Edited: Autofocus
        // after every slew: off → on".
        OverheadDelayKind.entries.firstOrNull { it.fieldName == subject }?.let { setting ->
            return "$prefix${AnalysisReport.chargeLabel(setting)} $from → $to min"
        }

        autofocusLabels[subject]?.let { label ->
            return "$prefix$label: ${toOnOff(change.from)} → ${toOnOff(change.to)}"
        }

        return when (subject) {
            "autofocusIntervalHours" -> "${prefix}Periodic autofocus interval $from → $to h"
            else -> change.describe
        }
    }

    /** Says which samples the discard cutoff leaves out, or null when no cutoff is set. */
    fun describeDiscardCutoff(state: NinaLogState, zone: ZoneId): String? {
        // With no discard cutoff stored, no note is shown.
        val discardBefore = state.discardBefore ?: return null
        val set = state.discardSetAt?.let { " (set ${formatDate(it, zone)})" } ?: ""

        // When both counts are zero the wording changes, because nothing was actually removed.
        return "Samples before ${formatDate(discardBefore, zone)} are discarded$set: " +
            if (state.discardedSamples == 0 && state.discardedNights == 0) {
                "nothing kept was older than that, and re-reading the logs will skip anything before it."
            } else {
                "${formatCount(state.discardedSamples, "measurement")} and " +
                    "${formatCount(state.discardedNights, "night")} are left out of every figure here, " +
                    "and re-reading the logs will not bring them back."
            }
    }

    /** What hiding the figures older than [instant] would remove. */
    fun describeHiddenBefore(state: NinaLogState, instant: Instant): String {
        // Only counts what would be hidden, using a strict isBefore, so items that start exactly
        // at the instant stay. Nothing in the state is changed.
        val samples = state.samples.count { it.startInstant.isBefore(instant) }
        val nights = state.nights.count { it.anchorInstant.isBefore(instant) }

        return if (samples == 0 && nights == 0) {
            "Nothing stored is older than that."
        } else {
            "This hides ${formatCount(samples, "measurement")} and " +
                "${formatCount(nights, "night")} from before it. They stay in the file, but no " +
                "figure on this page will use them, and re-reading the logs will not bring them back."
        }
    }

    fun formatDate(instant: Instant, zone: ZoneId): String =
        instant.atZone(zone).toLocalDate().format(dateFormat)

    /** The instant a date begins: midnight in the offset the logs were written in, failing that here. */
    fun dateToInstant(date: LocalDate, state: NinaLogState, zone: ZoneId = ZoneId.systemDefault()): Instant {
        // Uses the UTC offset of the last stored night. An offset string that ZoneOffset.of
        // rejects, or no nights at all, falls back to the given zone.
        val offset = state.nights.lastOrNull()?.utcOffset
            ?.let { runCatching { ZoneOffset.of(it) }.getOrNull() }
        return date.atStartOfDay(offset ?: zone).toInstant()
    }

    /**
     * Accepts only ISO yyyy-MM-dd text after trimming and returns null on any parse failure.
     */
    fun parseDate(text: String): LocalDate? =
        runCatching { LocalDate.parse(text.trim()) }.getOrNull()

    /** One side of a before/after entry: the suggested minutes, or why none is shown. */
    private fun describeOutcome(side: BeforeAfterSide): String =
        side.row?.recommendedMinutes?.let {
            "${formatNumber(it)} min (${AnalysisReport.describeTiming(side.row)})"
        } ?: "not shown — ${side.why ?: "too few samples"}"

    /** One side of the time-on-sensor line, with the nights that were left out. */
    private fun describeComparisonLine(
        stats: NightSeriesStats?,
        note: String?,
        holds: HoldCounts,
    ): String {
        // The exclusions suffix is appended on both paths, so the left-out nights are named even
        // when the statistics are not shown.
        val left = describeExclusions(holds.held, holds.unknown)

        if (stats == null) {
            return "not shown — ${note ?: "too few nights"}$left"
        }

        val collected = stats.meanActualFraction?.let { "collected ${formatPercent(it)} of the darkness on average" }
            ?: "no darkness figure"
        val error = stats.meanPredictedMinusActual?.let {
            ", planned time was ${formatPointDelta(it)} than collected (${formatCount(stats.nightsWithPlan, "night")} with a kept plan)"
        }.orEmpty()
        return "$collected over ${formatCount(stats.imagedNights, "imaging night")} with no weather hold$error$left"
    }

    /**
     * For example, 2 held and 1 unknown give "; left out: 2 weather-held nights, 1 night read
     * before holds were recorded". Both zero give an empty string.
     */
    private fun describeExclusions(weatherHeld: Int, unknown: Int): String {
        val parts = listOfNotNull(
            if (weatherHeld > 0) formatCount(weatherHeld, "weather-held night") else null,
            if (unknown > 0) "${formatCount(unknown, "night")} read before holds were recorded" else null,
        )
        return if (parts.isEmpty()) "" else "; left out: ${parts.joinToString(", ")}"
    }

    /**
     * Text other than "true" and "false", such as an interval value, passes through unchanged, and
     * null becomes a dash.
     */
    private fun toOnOff(text: String?): String = when (text) {
        "true" -> "on"
        "false" -> "off"
        else -> text ?: "—"
    }

    /**
     * Adds "s" to every count except exactly 1, so 0 gives "0 nights".
     */
    private fun formatCount(count: Int, noun: String): String =
        "$count $noun${if (count == 1) "" else "s"}"

    /**
     * Locale.ROOT keeps the decimal separator a dot here and in the percent and point helpers
     * below. In formatPointDelta an error of exactly zero reads as "0.0 points higher".
     */
    private fun formatNumber(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    /** A fraction as a percentage: 0.474 → 47.4%. */
    private fun formatPercent(value: Double): String = String.format(Locale.ROOT, "%.1f%%", value * 100)

    /** An error expressed as percentage points: 0.047 → 4.7 points higher. */
    private fun formatPointDelta(value: Double): String =
        String.format(
            Locale.ROOT,
            "%.1f points %s",
            abs(value * 100),
            if (value >= 0) "higher" else "lower",
        )
}
