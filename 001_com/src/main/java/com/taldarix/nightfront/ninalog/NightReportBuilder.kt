package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Builds the wording and the figures of the night report: the summary, the
 * per-night boxes with their reductions, and the per-target tables.
 */
object NightReportBuilder {

    /** Clock time on the 24-hour clock (02:45, 14:05). */
    private val clockFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** How many stored nights get a box of their own; the rest are only counted. */
    private const val STORED_NIGHT_LIMIT = 14

    /**
     * Build the report. The latest night comes from [source]; without one, the
     * summary falls back to the newest older night.
     *
     * [offsets] are the predicted times of the stored nights by date; a stored
     * night without one shows its actuals only and is said to lack its plan.
     * Without [fullReport] only the latest night and the problems of its date
     * are shown.
     */
    fun buildReport(
        source: AnalysisSource?,
        nights: List<StoredNight>,
        offsets: Map<LocalDate, Double>,
        analyzedAt: Instant?,
        changes: RunTotals?,
        fullReport: Boolean,
    ): NightSummary {
        val freshNights = source?.nights() ?: emptyList()
        // The latest night with a log, else the latest night read at all.
        val latestFresh = freshNights.lastOrNull { it.kind != NightKind.NO_LOG }
            ?: freshNights.lastOrNull()

        // Only the latest night can carry the in-progress note. Older fresh nights are passed
        // null.
        val latest = latestFresh?.let { buildNightSummary(it, describeInProgress(it, source, analyzedAt)) }

        // Older nights: the fresh nights other than the latest, then the stored
        // nights that were not read afresh and are older than the latest one.
        val freshDates = freshNights.map { it.date }.toHashSet()
        val freshBoxes = freshNights
            .filter { it !== latestFresh }
            .map { buildNightSummary(it, inProgress = null) }
        // A stored night is left out when its date was read afresh, so no date gets two boxes. It
        // must also be strictly older than the latest fresh night. With no fresh night, every
        // stored night qualifies.
        val storedNights = nights
            .filter { it.nightDate !in freshDates &&
                (latestFresh == null || it.nightDate.isBefore(latestFresh.date)) }
            .sortedWith(NightDateComparator())
        // The list is sorted newest first before the cut, so the limit keeps the 14 newest stored
        // nights. The rest only show up in the count of further nights. Fresh nights are never
        // cut.
        val storedBoxes = storedNights
            .take(STORED_NIGHT_LIMIT)
            .map { summarizeStoredNight(it, offsets[it.nightDate]) }

        // All older nights, newest first.
        val allNights = (freshBoxes + storedBoxes).sortedWith(ReportDateComparator())
        // The date the summary shows: the latest night's, else the newest older night's.
        val latestDate = latest?.date ?: allNights.firstOrNull()?.date
        // The full report counts the problems of the whole source, the plain
        // summary only those of its night.
        val problems = source?.let { buildProblemSummary(it, changes, if (fullReport) null else latestDate) }
        if (!fullReport) {
            // The plain summary shows a single box, falling back to the newest older night, with
            // no further boxes and no count.
            return NightSummary(latest ?: allNights.firstOrNull(), emptyList(), 0, problems)
        }
        return NightSummary(
            latest = latest,
            recent = allNights,
            more = (storedNights.size - STORED_NIGHT_LIMIT).coerceAtLeast(0),
            problemSummary = problems,
        )
    }

    // -- presentation --------------------------------------------------------

    /** The problems of one night when [latestDate] is given, else of the whole source. */
    fun buildProblemSummary(
        source: AnalysisSource,
        changes: RunTotals?,
        latestDate: LocalDate?,
    ): NightFrontProblems {
        val all = source.problems().findings()
        if (latestDate != null) {
            // A finding can span several nights. It counts for this night when the night's date is
            // among them.
            val nightProblems = all.filter { latestDate in it.nights }
            val shown = nightProblems.take(REPORT_PROBLEM_LIMIT).map(::describeProblem)
            // This is the number beyond REPORT_PROBLEM_LIMIT. For example, 5 problems show 3 lines
            // plus "…and 2 more in the report."
            val hidden = nightProblems.size - shown.size
            val overflow = if (hidden > 0) "…and $hidden more in the report." else null
            // The whole-report total appears only when other nights add problems beyond this
            // night's.
            val outside = if (all.size > nightProblems.size) " (${all.size} in the whole report)" else ""
            return NightFrontProblems(
                label = "NightFront problems on the night of ${formatNightDate(latestDate)}: " +
                    (if (nightProblems.isEmpty()) "none" else nightProblems.size.toString()) + outside,
                count = nightProblems.size,
                details = shown + listOfNotNull(overflow),
                totalCount = all.size,
            )
        }
        // Order matters here: a last-night set is worded as such before its night count is looked
        // at.
        val scope = when {
            changes is RunTotals.ChangeSet && changes.lastNightOnly -> "last night's logs"
            changes is RunTotals.ChangeSet && changes.nights.size > 1 ->
                "the ${changes.nights.size} nights' logs"
            else -> "the logs analyzed"
        }
        val shown = all.take(REPORT_PROBLEM_LIMIT).map(::describeProblem)
        val hidden = all.size - shown.size
        val overflow = if (hidden > 0) "…and $hidden more in the report." else null
        return NightFrontProblems(
            label = "NightFront problems in $scope: ${if (all.isEmpty()) "none" else all.size}",
            count = all.size,
            details = shown + listOfNotNull(overflow),
        )
    }

    /** How many problem lines the summary spells out before saying "…and N more". */
    private const val REPORT_PROBLEM_LIMIT = 3

    /** One problem line: its kind's label, its summary and, when repeated, its count. */
    private fun describeProblem(finding: DiagnosticFinding): String =
        "${finding.kind.label}: ${finding.summary}" + if (finding.count > 1) " (×${finding.count})" else ""

    /** A night's title: "Night of " and the night's date. */
    fun nightTitle(date: LocalDate): String = "Night of ${formatNightDate(date)}"

    /** Night dates read "date → date": the night's date next to the morning it
     *  ends on. The morning drops the year, and the month too, when they match
     *  the night's: "2026-05-29 → 30", "2026-05-31 → 06-01",
     *  "2026-12-31 → 2027-01-01". */
    fun formatNightDate(date: LocalDate): String {
        val morning = date.plusDays(1)
        val morningPart = when {
            // The year is checked first, since a change of year also changes the month.
            morning.year != date.year -> morning.toString()
            morning.month != date.month -> "%02d-%02d".format(morning.monthValue, morning.dayOfMonth)
            else -> "%02d".format(morning.dayOfMonth)
        }
        return "$date → $morningPart"
    }

    /** Orders night boxes newest first. */
    private class ReportDateComparator : Comparator<NightBox> {
        /**
         * Arguments are reversed so later dates sort first. sortedWith is stable, so boxes of the
         * same date keep their order.
         */
        override fun compare(o1: NightBox, o2: NightBox): Int = o2.date.compareTo(o1.date)
    }

    /** A stored night from the store's totals, in the same box shape as a night
     *  read from logs: a title, three reductions and a note — the store keeps no
     *  per-target table, so that is all there is to show. */
    private fun summarizeStoredNight(night: StoredNight, predicted: Double?): NightBox {
        // A zero or negative darkness counts as none, which also keeps the division by darkness
        // below from reaching zero.
        val darkness = night.darknessSec?.takeIf { it > 0 }
        val predictedEntry = if (predicted != null) {
            ReductionEntry("Time on sensor, predicted", formatDuration(predicted),
                sub = "from the kept plan")
        } else {
            ReductionEntry("Time on sensor, predicted", "—",
                sub = "Actual only — no plan kept for this night")
        }
        // A night that was not imaged shows 0 m and its own note instead of its stored light
        // seconds.
        val actualEntry = if (night.isImaged) {
            val sub = listOfNotNull(
                predicted?.takeIf { it > 0 }?.let { "${formatPercent(night.lightSec / it)} of the prediction" },
                "${night.lightFrames} frame${if (night.lightFrames == 1) "" else "s"}",
            ).joinToString(" · ")
            ReductionEntry("Time on sensor, actual", formatDuration(night.lightSec), sub = sub)
        } else {
            // NINA ran, but no frame completed.
            ReductionEntry("Time on sensor, actual", formatDuration(0.0),
                sub = "NINA ran; no frame completed")
        }
        val darknessEntry = if (darkness != null) {
            ReductionEntry("Darkness", formatDuration(darkness),
                sub = "${formatPercent(night.lightSec / darkness)} on the sensor")
        } else {
            ReductionEntry("Darkness", "—", sub = "no darkness computed for this night")
        }
        return NightBox(
            date = night.nightDate,
            title = formatNightDate(night.nightDate) + " · " +
                if (night.isImaged) "${formatDuration(night.lightSec)} on the sensor"
                else "no frame completed",
            inProgress = null,
            reductions = listOf(predictedEntry, actualEntry, darknessEntry),
            sectionHeadline = null,
            table = null,
            rows = emptyList(),
            footnote = "Totals kept in the sample store — it keeps nothing per target, " +
                "so there is no table for this night.",
        )
    }

    /** One line saying what was chosen and what it contained; null without
     *  [changes]. */
    fun describeSource(
        changes: RunTotals?,
        logFileCount: Int,
        source: AnalysisSource?,
    ): String? {
        val planInfo = source?.let {
            " — ${it.planCount} plan file${if (it.planCount == 1) "" else "s"} read"
        } ?: ""
        return when (changes) {
            is RunTotals.ChangeSet -> {
                val scope = when {
                    changes.lastNightOnly ->
                        "Last night: ${nightLogCount(logFileCount)} saved for the night of " +
                            formatNightDate(changes.nights.single())
                    changes.nights.size == 1 ->
                        "The night of ${formatNightDate(changes.nights.single())}: ${nightLogCount(logFileCount)}"
                    else ->
                        "${changes.nights.size} nights, ${changes.nights.min()} … " +
                            "${changes.nights.max()}: ${nightLogCount(logFileCount)}"
                }
                // The total counts both plain plans and kept copies. The kept count alone decides
                // the wording.
                val planFiles = changes.plainPlans + changes.keptPlans
                "$scope; ${planFileCount(planFiles, changes.keptPlans)}$planInfo."
            }
            RunTotals.NoChanges ->
                "The files you chose: ${logFileCount(logFileCount)}$planInfo."
            null -> null
        }
    }

    private fun buildNightSummary(record: NightRecord, inProgress: String?): NightBox {
        val predicted = record.predictedSec
        val actual = record.actualSec
        val darkness = record.darkness?.darkHours
        val planSource = PlanNoteSource.describe(record)

        // The three reductions keep the same order as in a stored night's box: predicted, actual,
        // darkness.
        val reductions = ArrayList<ReductionEntry>()
        reductions.add(
            if (predicted != null && planSource != null) {
                val sub = planSource
                ReductionEntry("Time on sensor, predicted", formatDuration(predicted), sub)
            } else {
                val sub = record.planNote ?: "Actual only — no plan kept for this night"
                ReductionEntry("Time on sensor, predicted", "—", sub)
            },
        )
        if (actual != null) {
            val sub = listOfNotNull(
                if (predicted != null && predicted > 0) {
                    "${formatPercent(actual / predicted)} of the prediction"
                } else {
                    null
                },
                "${record.totals.collected.count} frame${if (record.totals.collected.count == 1) "" else "s"}",
                if (record.totals.aborted.count > 0) "${record.totals.aborted.count} aborted" else null,
            ).joinToString(" · ")
            reductions.add(ReductionEntry("Time on sensor, actual", formatDuration(actual), sub))
        } else {
            reductions.add(ReductionEntry("Time on sensor, actual", "—",
                sub = "Planned only — no log for this night"))
        }
        reductions.add(
            if (darkness != null && darkness > 0) {
                ReductionEntry("Darkness", formatDuration(darkness),
                    sub = if (actual != null) "${formatPercent(actual / darkness)} on the sensor" else "")
            } else {
                ReductionEntry("Darkness", "—", sub = "no darkness computed for this night")
            },
        )

        val section = NightTableBuilder.buildNightTable(record)
        // The actual time takes precedence, and the plan note is used only when the night has no
        // actual time.
        val title = nightTitle(record.date) + when {
            actual != null -> " · ${formatDuration(actual)} on the sensor"
            record.planNote != null -> " · ${record.planNote}"
            else -> ""
        }
        return NightBox(
            date = record.date,
            title = title,
            // Set while the analyzed log may still be written; null once the
            // night is over.
            inProgress = inProgress,
            reductions = reductions,
            sectionHeadline = section.title,
            table = buildTables(record),
            rows = section.rows,
            footnote = "From this analysis of the log files.",
            fallbackNote = describeFlatFrames(record),
        )
    }

    /** The night's targets as a table: one row per target and filter, a
     *  subtotal row per group when there is more than one group, and the
     *  total row. The Planned and Note columns appear only when needed. */
    fun buildTables(record: NightRecord): ChartData {
        val hasPlan = record.hasPlan
        val hasNote = hasNotes(record)
        val rows = ArrayList<AnalysisRow>()
        for (m in record.measures) {
            val text = tableCells(hasPlan, hasNote, m.target, m.filter,
                planned = m.planned, collected = m.collected, aborted = m.aborted, note = m.note ?: "")
            rows += AnalysisRow(text, if (m.greyed) LineStyle.GREYED else LineStyle.NORMAL)
        }
        // With a single group, no subtotal row is added and only the total row closes the table.
        if (record.subtotals.size > 1) {
            for (sub in record.subtotals) {
                rows += AnalysisRow(tableCells(hasPlan, hasNote, "${sub.label} subtotal", "",
                    sub.planned, sub.collected, sub.aborted, ""), LineStyle.SUBTOTAL)
            }
        }
        val totalsText = tableCells(hasPlan, hasNote, record.totals.label, "",
            record.totals.planned, record.totals.collected, record.totals.aborted, "")
        rows += AnalysisRow(totalsText, LineStyle.TOTAL)

        val columns = buildList {
            add("Target")
            add("Filter")
            if (hasPlan) add("Planned")
            add("Collected")
            add("Aborted")
            if (hasNote) add("Note")
        }
        return ChartData(columns, rows)
    }

    /** Whether any target row carries a note, which adds the Note column. */
    fun hasNotes(record: NightRecord): Boolean = record.measures.any { !it.note.isNullOrBlank() }

    /**
     * The cells must follow the same order and the same two flags as the columns in buildTables,
     * so each row lines up under its header. A missing plan shows "—".
     */
    private fun tableCells(
        hasPlan: Boolean,
        hasNote: Boolean,
        target: String,
        filter: String,
        planned: ExposureTotal?,
        collected: ExposureTotal,
        aborted: ExposureTotal,
        note: String,
    ): List<String> = buildList {
        add(target)
        add(filter)
        if (hasPlan) add(planned?.describe() ?: "—")
        add(collected.describe())
        add(aborted.describe())
        if (hasNote) add(note)
    }

    /** The line on the night's FLAT frames per filter; null when the night
     *  has no flat data. */
    fun describeFlatFrames(record: NightRecord): String? {
        val flats = record.flats ?: return null
        // A flat record that is present but empty gets an explicit sentence, while a missing one
        // gives no line at all.
        if (flats.isEmpty) {
            return "No FLAT frame in the log files read for this night."
        }
        val filters = flats.filters.map { flat ->
            val issues = listOfNotNull(
                if (flat.interrupted > 0) "${flat.interrupted} interrupted" else null,
                if (flat.failed > 0) "${flat.failed} failed" else null,
            )
            "${flat.filter} ${flat.completed}" + if (issues.isNotEmpty()) " (${issues.joinToString(", ")})" else ""
        }
        // When the last completed flat finished, on the logs' clock.
        val ended = flats.lastFinished?.let {
            " — the last completed one finished ${it.format(clockFormat)} on the logs' clock"
        } ?: ""
        return "FLAT frames in the log: ${filters.joinToString(" · ")}$ended"
    }

    /**
     * The note shown when the analysis ran, on the logs' clock, before the
     * night ended (at dawn, or at noon of the next day without a computed
     * darkness). Null when the night is over, or without a source, a time of
     * analysis or a log.
     */
    fun describeInProgress(
        record: NightRecord,
        source: AnalysisSource?,
        analyzedAt: Instant?,
    ): String? {
        if (source == null || analyzedAt == null || record.kind == NightKind.NO_LOG) return null
        // The instant is turned into the logs' zone, because dawn and the noon fallback are local
        // times with no zone.
        val analyzedLocal = LocalDateTime.ofInstant(analyzedAt, source.zone)
        // Without computed darkness, the night is taken to end at noon of the next day.
        val dawn = record.darkness?.dawn ?: record.date.plusDays(1).atTime(12, 0)
        // An analysis made exactly at dawn counts as after the night. Only a time strictly before
        // dawn gives the note.
        if (!analyzedLocal.isBefore(dawn)) return null
        return "In progress — analyzed at ${analyzedLocal.format(clockFormat)} on the logs' clock, " +
            "before this night ended. NINA may still be imaging; the figures cover the log up to then. " +
            "Analyze again in the morning for the whole night."
    }

    /** Seconds as "4 h 23 m" from an hour up, as plain minutes below. */
    fun formatDuration(seconds: Double): String {
        // Rounding to whole minutes comes before the split, and negatives become zero. For
        // example, 15780 s gives 263 min, shown as "4 h 23 m". 30 s rounds up to "1 m", and 29 s
        // shows "0 m".
        val minutes = (seconds / 60.0).roundToLong().coerceAtLeast(0)
        return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} m" else "$minutes m"
    }

    /**
     * Locale.ROOT keeps the digits plain whatever the device's locale. Fractions above 1 read over
     * 100 %.
     */
    private fun formatPercent(fraction: Double): String =
        String.format(Locale.ROOT, "%.0f", fraction * 100) + " %"

    // -- count wording for the chosen-files summary ---------------------------

    private fun logFileCount(n: Int): String = "$n log file${if (n == 1) "" else "s"}"
    private fun nightLogCount(n: Int): String = "$n night log${if (n == 1) "" else "s"}"
    /**
     * Files from the config's folder and kept copies are worded apart. For example, 3 files of
     * which 1 is kept read "3 plan files (1 kept copy)".
     */
    private fun planFileCount(planFiles: Int, keptCopies: Int): String = when {
        planFiles == 0 -> "no plan files"
        keptCopies == 0 -> "$planFiles plan file${if (planFiles == 1) "" else "s"} from the config's folder"
        keptCopies == planFiles -> "$planFiles kept plan cop${if (planFiles == 1) "y" else "ies"}"
        else -> "$planFiles plan files ($keptCopies kept cop${if (keptCopies == 1) "y" else "ies"})"
    }

    private class NightDateComparator : Comparator<StoredNight> {
        override fun compare(a: StoredNight, b: StoredNight): Int =
            b.nightDate.compareTo(a.nightDate) // newest first
    }
}
