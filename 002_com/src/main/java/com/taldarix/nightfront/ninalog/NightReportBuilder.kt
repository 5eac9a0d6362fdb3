package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Turns a [LogSnapshot] and the sample store's kept nights into the view models
 * the report screens bind to: the night worth leading with first, older nights
 * beneath.
 *
 * Pure and Android-free; all wording is built here.
 */
object NightReportBuilder {

    /**
     * The problems report: with no [night], every problem in the snapshot (the
     * "the logs analyzed" case); with one, the problems on that night. At most
     * three are listed, followed by a "…and N more" line.
     */
    fun problemsReport(snapshot: LogSnapshot, period: NightChoice?, night: LocalDate?): NightFrontProblems {
        // Despite the name, this holds every finding in the snapshot; the per-night filter below
        // narrows it only when a night is given.
        val scoped = snapshot.settings.findings
        if (night != null) {
            val on = scoped.filter { night in it.nights }
            val shown = on.take(3)
            // Findings beyond the three shown, counted for the "…and N more" line; with five on
            // the night, two.
            val rest = on.size - shown.size
            // True when other nights also have findings, so the summary adds the whole report's
            // total in parentheses.
            val dumped = scoped.size > on.size
            return NightFrontProblems(
                headline = "NightFront problems on the night of ${formatNightDate(night)}: " +
                    "${if (on.isEmpty()) "none" else on.size}${if (dumped) " (${scoped.size} in the whole report)" else ""}",
                count = on.size,
                lines = shown.map { describeProblem(it) } + listOfNotNull(
                    if (rest > 0) "…and $rest more in the report." else null,
                ),
                reportTotal = scoped.size,
            )
        }
        // The single-most-recent case is tested first. A Nights choice of one night that is not
        // the most recent matches neither branch and reads "the logs analyzed".
        val where = when {
            period is NightChoice.Nights && period.isSingleMostRecent -> "last night's logs"
            period is NightChoice.Nights && period.nights.size > 1 -> "the ${period.nights.size} nights' logs"
            else -> "the logs analyzed"
        }
        val shown = scoped.take(3)
        val rest = scoped.size - shown.size
        return NightFrontProblems(
            headline = "NightFront problems in $where: ${if (scoped.isEmpty()) "none" else "${scoped.size}"}",
            count = scoped.size,
            lines = shown.map { describeProblem(it) } + listOfNotNull(
                if (rest > 0) "…and $rest more in the report." else null,
            ),
        )
    }

    /** "Title: summary (×N)" — the ×N suffix only when the problem occurred more
     *  than once. */
    private fun describeProblem(finding: DiagnosticFinding): String =
        "${finding.kind.label}: ${finding.summary}${if (finding.count > 1) " (×${finding.count})" else ""}"

    /**
     * The FLAT frames found in one night's log, per filter with their
     * interrupted and failed counts, plus the finish time of the last completed
     * one on the logs' clock. Null when the night carries no flat record; a
     * record with no filters says there are no flats in the log files read.
     */
    fun flatFramesSummary(scorecard: NightScorecard): String? {
        val flats = scorecard.flats ?: return null
        if (flats.isEmpty) return "No FLAT frame in the log files read for this night."
        val parts = flats.filters.map { f ->
            val notes = listOfNotNull(
                if (f.interrupted > 0) "${f.interrupted} interrupted" else null,
                if (f.failed > 0) "${f.failed} failed" else null,
            )
            "${f.filter} ${f.completed}" +
                if (notes.isEmpty()) "" else " (${notes.joinToString(", ")})"
        }
        val lastNote = flats.lastFinished?.let {
            " — the last completed one finished ${it.format(TIME_FORMAT)} on the logs' clock"
        } ?: ""
        return "FLAT frames in the log: ${parts.joinToString(" · ")}$lastNote"
    }

    /**
     * The "still in progress" note for [scorecard] when [instant], on the logs'
     * clock, falls before the night's dawn (noon of the next day when no dawn
     * is known); null otherwise, and for a night with no log.
     */
    fun inProgressNote(scorecard: NightScorecard, snapshot: LogSnapshot?, instant: Instant?): String? {
        // A NO_LOG night has nothing analyzed, so it never gets an in-progress note.
        if (snapshot == null || instant == null || scorecard.coverage == NightOutcome.NO_LOG) return null
        // Dawn is a local date-time on the logs' clock, so the instant is converted to that clock
        // before the comparison.
        val analyzedAt = snapshot.hints.localTime(instant)
        // With no dawn known, the night of 2026-05-18 counts as running until 2026-05-19 12:00.
        val dawn = scorecard.darkness?.dawn ?: scorecard.night.plusDays(1).atTime(12, 0)
        return if (analyzedAt.isBefore(dawn)) {
            "In progress — analyzed at ${analyzedAt.format(TIME_FORMAT)} on the " +
                "logs' clock, before this night ended. NINA may still be imaging; the " +
                "figures cover the log up to then. Analyze again in the morning for " +
                "the whole night."
        } else {
            null
        }
    }

    /** "Night of 2026-05-18 → 05-19" — a night labeled by the evening it ran. */
    fun nightTitle(date: LocalDate): String = "Night of ${formatNightDate(date)}"

    /** The ISO evening date plus its morrow: "2026-05-18 → 05-19",
     *  "2026-12-31 → 2027-01-01". */
    fun formatNightDate(date: LocalDate): String {
        val morrow = date.plusDays(1)
        // The year is tested first because a year change also changes the month. 2026-12-31 gives
        // "2027-01-01", 2026-05-31 gives "06-01", and 2026-05-18 gives "19".
        val dayRef = when {
            morrow.year != date.year -> morrow.toString()
            morrow.month != date.month -> "%02d-%02d".format(morrow.monthValue, morrow.dayOfMonth)
            else -> "%02d".format(morrow.dayOfMonth)
        }
        return "$date → $dayRef"
    }

    /** Hours and minutes — never seconds; rounded to the minute, never negative. */
    fun formatDuration(seconds: Double): String {
        // The value is rounded to whole minutes before the split, so 3599 s becomes 60 min and
        // prints "1 h 0 m". 29 s prints "0 m", and a negative input is clamped to 0.
        val totalMinutes = (seconds / 60).roundToLong().coerceAtLeast(0)
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        // At exactly 60 minutes the hours form is used, with "0 m" kept.
        return if (totalMinutes >= 60) "${h} h ${m} m" else "${m} m"
    }

    /**
     * Locale.ROOT keeps the digits unaffected by the device locale; 0.756 gives "76 %".
     */
    private fun formatPercent(fraction: Double): String = "%.0f %%".format(Locale.ROOT, fraction * 100)

    /**
     * The report for a night the sample store kept only totals for: the three
     * figures, no table or timeline.
     */
    private fun summarizeStoredNight(night: StoredNight, plannedSec: Double?): NightReportView {
        // Zero or negative darkness counts as none, which also keeps the division in the darkness
        // figure away from zero.
        val darkSec = night.darknessSec?.takeIf { it > 0 }

        val predHead = plannedSec?.let { formatDuration(it) } ?: "—"
        val predSub = plannedSec?.let { "from the kept plan" }
            ?: "Actual only — no plan kept for this night"
        val predicted = Figure("Time on sensor, predicted", predHead, predSub)

        val actual = if (night.isImaged) {
            Figure(
                "Time on sensor, actual",
                formatDuration(night.lightSec),
                listOfNotNull(
                    plannedSec?.takeIf { it > 0 }?.let { "${formatPercent(night.lightSec / it)} of the prediction" },
                    "${night.lightFrames} frame${if (night.lightFrames == 1) "" else "s"}",
                ).joinToString(" · "),
            )
        } else {
            // The store records that NINA ran with no completed frame, so this shows "0 m" rather
            // than a dash.
            Figure("Time on sensor, actual", "0 m", "NINA ran; no frame completed")
        }

        val dark = darkSec?.let {
            Figure(
                "Darkness",
                formatDuration(it),
                "${formatPercent(night.lightSec / it)} on the sensor",
            )
        } ?: Figure("Darkness", "—", "no darkness computed for this night")

        val headline = formatNightDate(night.nightDate) + " · " +
            if (night.isImaged) "${formatDuration(night.lightSec)} on the sensor" else "no frame completed"

        return NightReportView(
            night = night.nightDate,
            title = headline,
            inProgress = null,
            figures = listOf(predicted, actual, dark),
            planNote = null,
            table = null,
            darkness = emptyList(),
            source = "Totals kept in the sample store — it keeps nothing per target, " +
                "so there is no table or timeline for this night.",
        )
    }

    /**
     * @param storedNights the sample store's kept session totals.
     * @param plannedSecByNight the planned seconds per night, for the stored
     *   nights' predicted figure.
     * @param isDemo when false, only the lead night is returned and the problems
     *   report covers that night; when true, older nights follow (at most 14 of
     *   the stored ones, the rest counted as capped) and the problems report
     *   covers every night.
     */
    fun summarize(
        snapshot: LogSnapshot?,
        storedNights: List<StoredNight>,
        plannedSecByNight: Map<LocalDate, Double>,
        now: Instant?,
        period: NightChoice?,
        isDemo: Boolean,
    ): LastNightView {
        // With no snapshot there are no scorecards, and only stored nights can appear.
        val scorecards = snapshot?.plans ?: emptyList()

        // The night to lead with: prefer the last scorecard with actual log data,
        // fall back to the last scorecard.
        val lastScorecard = scorecards.lastOrNull { it.coverage != NightOutcome.NO_LOG }
            ?: scorecards.lastOrNull()

        val lastNightView = lastScorecard?.let {
            buildNightSummary(
                it,
                inProgressNote = inProgressNote(it, snapshot, now),
                forecast = snapshot?.forecastsByDate?.get(it.night),
            )
        }

        // Stored nights whose date already has a scorecard are left out, so no night shows twice.
        val coveredNights = scorecards.mapTo(HashSet()) { it.night }
        // The lead is excluded by identity (!==). An equal but distinct scorecard stays in the
        // list.
        val olderScorecards = scorecards
            .filter { it !== lastScorecard }
            .map { buildNightSummary(it, inProgressNote = null, forecast = snapshot?.forecastsByDate?.get(it.night)) }
        // Only stored nights older than the lead night are kept; with no lead, every uncovered
        // stored night is kept.
        val olderStored = storedNights
            .filter { it.nightDate !in coveredNights && (lastScorecard == null || it.nightDate.isBefore(lastScorecard.night)) }
            .sortedByDescending { it.nightDate }
        // The list is sorted newest first before the cap, so the oldest are dropped. The dropped
        // count is reported as capped below; 20 older stored nights give 14 shown and 6 capped.
        val olderStoredShown = olderStored
            .take(14)
            .map { summarizeStoredNight(it, plannedSec = plannedSecByNight[it.nightDate]) }
        // Scorecard nights and stored nights interleave by date, newest first.
        val olderViews = (olderScorecards + olderStoredShown)
            .sortedByDescending { it.night }
        // With no lead scorecard, the problems report is scoped to the newest older night.
        val problemsNight = lastNightView?.night ?: olderViews.firstOrNull()?.night

        // Demo mode passes no night, so the report covers every finding.
        val problems = snapshot?.let { problemsReport(it, period, if (isDemo) null else problemsNight) }

        // Outside demo mode, the newest older view stands in when there is no lead scorecard; that
        // is a stored night when the snapshot has no scorecards.
        return if (!isDemo) {
            LastNightView(
                newest = lastNightView ?: olderViews.firstOrNull(),
                others = emptyList(),
                olderNotListed = 0,
                problems = problems,
            )
        } else {
            LastNightView(
                newest = lastNightView,
                others = olderViews,
                olderNotListed = (olderStored.size - 14).coerceAtLeast(0),
                problems = problems,
            )
        }
    }

    /**
     * One night's whole report, read off its scorecard: the predicted, actual
     * and darkness figures, the plan note and session splits, the collection
     * table and the flats line.
     */
    private fun buildNightSummary(
        scorecard: NightScorecard,
        inProgressNote: String?,
        forecast: NightTimeline?,
    ): NightReportView {
        val planned = scorecard.plannedLightSec
        val actualSec = scorecard.actualLightSec
        val darkSec = scorecard.darkness?.darknessSeconds

        val sourceLabel = NightReportBuilder2.describeSource(scorecard)
        // A predicted figure needs both a planned time and a source label. Otherwise a dash is
        // shown with the scorecard's own note, or a default note when it has none.
        val head = if (planned != null && sourceLabel != null) {
            Figure("Time on sensor, predicted", formatDuration(planned), sourceLabel)
        } else {
            Figure(
                "Time on sensor, predicted",
                "—",
                scorecard.describeSource() ?: "Actual only — no plan kept for this night",
            )
        }
        val predicted = head

        val actualTally = scorecard.total.actual
        val abortedTally = scorecard.total.aborted
        // With no actual time the night was planned but not logged, and the figure says so.
        val actual = actualSec?.let { sec ->
            Figure(
                "Time on sensor, actual",
                formatDuration(sec),
                listOfNotNull(
                    planned?.takeIf { it > 0 }?.let { "${formatPercent(sec / it)} of the prediction" },
                    "${actualTally.count} frame${if (actualTally.count == 1) "" else "s"}",
                    if (abortedTally.count > 0) "${abortedTally.count} aborted" else null,
                ).joinToString(" · "),
            )
        } ?: Figure("Time on sensor, actual", "—", "Planned only — no log for this night")

        // Only a positive darkness value is shown, which keeps the division below away from zero.
        val dark = darkSec?.takeIf { it > 0 }?.let { h ->
            Figure(
                "Darkness",
                formatDuration(h),
                listOfNotNull(
                    actualSec?.let { "${formatPercent(it / h)} on the sensor" },
                    if (scorecard.siteNote != null) scorecard.siteNote else null,
                ).joinToString(" · "),
            )
        } ?: Figure("Darkness", "—", "no darkness computed for this night")

        val split = AnalysisReport.buildSessionTable(scorecard)
        val table = buildTable(scorecard)

        // The headline suffix is the actual time when there is one, otherwise the source note,
        // otherwise nothing.
        val headline = nightTitle(scorecard.night) +
            (actualSec?.let { " · ${formatDuration(it)} on the sensor" }
                ?: scorecard.describeSource()?.let { " · $it" }
                ?: "")

        return NightReportView(
            night = scorecard.night,
            title = headline,
            inProgress = inProgressNote,
            figures = listOf(predicted, actual, dark),
            planNote = split.planNote,
            table = table,
            darkness = split.darkness,
            source = "From this analysis of the log files.",
            flats = flatFramesSummary(scorecard),
            timeline = forecast,
        )
    }

    /**
     * The per-night collection table. The Planned column appears only for a
     * stitched plan, the Note column only when some row carries a note.
     * Subtotals are added only when there is more than one; unattributed rows
     * are greyed; the total comes last.
     */
    fun buildTable(scorecard: NightScorecard): TableView {
        val stitched = scorecard.isStitchedPlan
        val showNote = hasNotes(scorecard)

        val rows = mutableListOf<TableRowView>()
        scorecard.rows.forEach { row ->
            rows.add(
                TableRowView(
                    cells = rowCells(stitched, showNote, row.target, row.filter, row.planned, row.actual, row.aborted, row.note ?: ""),
                    style = if (row.isUnattributed) RowStyle.GREYED else RowStyle.NORMAL,
                ),
            )
        }
        // A single subtotal adds no row; subtotals appear only when there are two or more.
        if (scorecard.subtotals.size > 1) {
            scorecard.subtotals.forEach { sub ->
                rows.add(
                    TableRowView(
                        cells = rowCells(stitched, showNote, "${sub.target} subtotal", "", sub.planned, sub.actual, sub.aborted, ""),
                        style = RowStyle.SUBTOTAL,
                    ),
                )
            }
        }

        // The total row is always added, and always last.
        val total = scorecard.total
        rows.add(
            TableRowView(
                cells = rowCells(stitched, showNote, total.target, "", total.planned, total.actual, total.aborted, ""),
                style = RowStyle.TOTAL,
            ),
        )

        // This order and the nulls must match rowCells, since both are driven by the same stitched
        // and showNote flags.
        val columns = listOfNotNull(
            ReportColumns.targetColumn,
            ReportColumns.filterColumn,
            if (stitched) ReportColumns.plannedColumn else null,
            ReportColumns.collectedColumn,
            ReportColumns.abortedColumn,
            if (showNote) ReportColumns.noteColumn else null,
        )

        return TableView(columns, rows)
    }

    /** Whether any row carries a non-blank note, which adds the Note column. */
    fun hasNotes(scorecard: NightScorecard): Boolean = scorecard.rows.any { !it.note.isNullOrBlank() }

    /** One row's cells, in the table's column order — the one place column
     *  visibility turns into cell presence. */
    private fun rowCells(
        stitched: Boolean, showNote: Boolean,
        target: String, filter: String, planned: FrameTally?,
        actual: FrameTally, aborted: FrameTally, note: String,
    ): List<String> = listOfNotNull(
        target,
        filter,
        if (stitched) (planned?.describe() ?: "—") else null,
        actual.describe(),
        aborted.describe(),
        if (showNote) note else null,
    )

    /**
     * The line saying what the report was read from: the nights or files
     * chosen, [logCount] logs, the plan files, and — with a [snapshot] — how
     * many plans were read. Null when there is no [choice].
     */
    fun sourceDescription(choice: NightChoice?, logCount: Int, snapshot: LogSnapshot?): String? {
        // The plans-read count is appended only when a snapshot exists.
        val reading = snapshot?.let { " — ${it.lineCount} plan${if (it.lineCount == 1) "" else "s"} read" } ?: ""
        return when (choice) {
            is NightChoice.Nights -> {
                val covered = when {
                    choice.isSingleMostRecent ->
                        "Last night: ${nightLogCount(logCount)} saved for the night of ${formatNightDate(choice.nights.single())}"
                    choice.nights.size == 1 ->
                        "The night of ${formatNightDate(choice.nights.single())}: ${nightLogCount(logCount)}"
                    else ->
                        "${choice.nights.size} nights, ${choice.nights.min()} … ${choice.nights.max()}: ${nightLogCount(logCount)}"
                }
                // Plan files and kept copies are passed as one total; 3 plus 1 kept gives "4 plan
                // files (1 kept copy)".
                covered + "; ${planCountText(choice.plans + choice.keptPlans, choice.keptPlans)}$reading."
            }
            // A Chosen selection counts log files, not nights.
            NightChoice.Chosen -> "The files you chose: ${logFileCount(logCount)}$reading."
            null -> null
        }
    }

    /** "N plan file(s)", noting how many of them are kept copies. */
    private fun planCountText(planFiles: Int, keptCopies: Int): String = when {
        // Zero is tested first, so no files reads "no plan files" rather than matching the
        // kept-copies case.
        planFiles == 0 -> "no plan files"
        keptCopies == 0 ->
            "$planFiles plan file${if (planFiles == 1) "" else "s"} from the config's folder"
        keptCopies == planFiles ->
            "$planFiles kept plan cop${if (planFiles == 1) "y" else "ies"}"
        else ->
            "$planFiles plan files ($keptCopies kept cop${if (keptCopies == 1) "y" else "ies"})"
    }

    private fun logFileCount(i: Int): String = "$i log file${if (i == 1) "" else "s"}"

    private fun nightLogCount(i: Int): String = "$i night log${if (i == 1) "" else "s"}"

    /** "HH:mm" — times on the logs' clock. */
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
}
