package com.taldarix.nightfront.processing

/**
 * Pure helpers that link chart selections to the findings report.
 *
 * Chart → findings: a click on either side toggles a [Selection], and [buildMarks]
 * splits the selected frames across one histogram's bars.
 *
 * Findings → chart: [buildReport] lists the findings grouped by diagnosis kind, then
 * one row per frame, so that each group or row carries the frame paths it stands for.
 */
object ChartReporter {

    // ── Chart → findings: click a mark to select the frames behind it ─────────────

    /**
     * What to do with a clicked row or group.
     *
     * Returns null when [current] already is the same [filter] and [key] (a second
     * click clears it), and also when [paths] is empty; otherwise a new [Selection]
     * that replaces [current].
     */
    fun select(current: Selection?, filter: String, key: String, paths: Set<String>): Selection? =
        if (current != null && current.filter == filter && current.key == key) null
        else Selection(filter, key, paths).takeIf { paths.isNotEmpty() }

    /** The selection to display for [filter]: [current] only if it was made under that same filter. */
    fun matchSelection(current: Selection?, filter: String): Selection? =
        current?.takeIf { it.filter == filter }

    /** The currently toggled selection, started by a click on either side. */
    data class Selection(
        /** The filter the selection was made under. */
        val filter: String,
        /** The clicked row or group's key. */
        val key: String,
        /** The paths of the selected frames. */
        val paths: Set<String>,
    )

    /** How many selected frames land in each segment of one bar. */
    data class BinMark(
        /** Selected frames that survived here. */
        val kept: Int,
        /** Selected frames clipped into this very bar. */
        val droppedHere: Int,
        /** Selected frames excluded from every bar. */
        val droppedElsewhere: Int,
    )

    /**
     * One [BinMark] per bar, plus how many selected frames the chart shows
     * ([charted]) and how many it does not ([notCharted]).
     */
    data class ChartMarks(
        val bins: List<BinMark>,
        val charted: Int,
        val notCharted: Int,
    ) {
        /**
         * False when no path is selected, including a null selection.
         */
        val hasMarks: Boolean get() = charted + notCharted > 0
    }

    /**
     * Splits the frames of [selection] across [histogram]'s bins by their fate.
     * Placements whose bin lies outside the histogram are skipped.
     */
    fun buildMarks(histogram: HistogramAnalyzer.MeasureHistogram, selection: Selection?): ChartMarks {
        val selected = selection?.paths ?: emptySet()
        val binCount = histogram.bins.size
        val kept = IntArray(binCount)
        val droppedHere = IntArray(binCount)
        val droppedElsewhere = IntArray(binCount)
        // Counts each path once, so a frame placed in several bars or segments adds only one to
        // charted.
        val counted = HashSet<String>()
        for (placement in histogram.placements) {
            if (placement.path !in selected) continue
            // A selected frame whose placements all fall outside the bins ends up in notCharted.
            if (placement.bin !in 0 until binCount) continue
            when (placement.segment) {
                // This choice of counter array must cover every BinFate; a new fate needs its own
                // array and a BinMark field.
                HistogramAnalyzer.BinFate.KEPT -> kept
                HistogramAnalyzer.BinFate.DROPPED_HERE -> droppedHere
                HistogramAnalyzer.BinFate.DROPPED_ELSEWHERE -> droppedElsewhere
            }[placement.bin]++
            counted += placement.path
        }
        // charted + notCharted always equals the number of selected paths.
        return ChartMarks(
            bins = List(binCount) { i ->
                BinMark(kept[i], droppedHere[i], droppedElsewhere[i])
            },
            charted = counted.size,
            notCharted = selected.count { it !in counted },
        )
    }

    /** The caption for [marks], or null when nothing is selected. */
    fun describeMarks(marks: ChartMarks): String? = when {
        // Example: 5 selected, 2 without an in-range placement gives "3 selected, 2 not charted
        // here".
        !marks.hasMarks -> null
        marks.notCharted == 0 -> "${marks.charted} selected"
        marks.charted == 0 -> "${marks.notCharted} selected, not charted here"
        else -> "${marks.charted} selected, ${marks.notCharted} not charted here"
    }

    // ── Findings → chart: one row per defect, not one paragraph per frame ────────

    /**
     * Names the limits [measurement] breaches under [criteria]. When the star fit
     * failed and [criteria] rejects unmeasurable frames, the failure is listed first,
     * and rejectable statistics whose value could not be used are left out.
     */
    fun rejectionLabels(measurement: FrameMeasurement, criteria: FrameSelectionCriteria): List<String> {
        // failed needs both the criteria flag and a breach reported by BreachDetector.hasBreach.
        val failed = criteria.rejectUnmeasurable && BreachDetector.hasBreach(measurement)
        val labels = mutableListOf<String>()
        if (failed) labels += "star fit failed"
        // Labels follow the declaration order of FrameStatistic.entries.
        for (stat in FrameStatistic.entries) {
            if (!BreachDetector.breaches(stat, measurement, criteria)) continue
            // Once the fit failed, rejectable statistics with unusable values are not listed as
            // separate breaches; the others still are.
            if (failed && BreachDetector.isRequired(stat) && canSkipRejection(stat, measurement)) continue
            labels += stat.label
        }
        return labels
    }

    /** True when [stat]'s value for [measurement] is missing, NaN or degenerate. */
    private fun canSkipRejection(stat: FrameStatistic, measurement: FrameMeasurement): Boolean {
        // The null check must come first; isNaN and isDegenerate only see a present value.
        val value = BreachDetector.measuredValue(stat, measurement)
        return value == null || value.isNaN() || BreachDetector.isDegenerate(stat, value)
    }

    /**
     * One grouped line of the report: the frames of one diagnosis kind (key
     * `kind:<name>`), or the frames past the row limit (key `more`).
     */
    data class Group(
        val key: String,
        val text: String,
        val paths: Set<String>,
        val rejected: Int,
    )

    /** One frame's line in the report. */
    data class Row(
        /** `frame:` followed by the frame's path. */
        val key: String,
        val text: String,
        val paths: Set<String>,
        /** The limits the frame breached, as named by [rejectionLabels]. */
        val rejectedBy: List<String>,
    ) {
        val hasRejections: Boolean get() = rejectedBy.isNotEmpty()
    }

    /** The findings report: a summary line, the groups, the frame rows and a group for the remaining frames. */
    data class Reported(
        val summary: String,
        val groups: List<Group>,
        val rows: List<Row>,
        val more: Group?,
    )

    /** How many frame rows are listed one by one; the rest fold into [Reported.more]. */
    private const val FRAME_ROW_LIMIT = 30

    /** Builds the findings report for [measurements], naming each frame's rejections under [criteria]. */
    fun buildReport(measurements: List<FrameMeasurement>, criteria: FrameSelectionCriteria): Reported {
        // With duplicate paths, the last measurement wins.
        val measurementsByPath = measurements.associateBy { it.path }
        val diagnoses = FrameDiagnostics.diagnose(measurements)
        val rejectedByPath = diagnoses.associate { d ->
            val m = measurementsByPath[d.path]
            // A diagnosed path with no measurement gets no labels and counts as not rejected.
            d.path to if (m != null) rejectionLabels(m, criteria) else emptyList()
        }
        // The !! never throws: every diagnosis path got an entry above.
        val rejectedCount = diagnoses.count { rejectedByPath[it.path]!!.isNotEmpty() }
        // Groups follow DiagnosisKind order. A frame with several kinds sits in several groups, so
        // group sizes can add up to more than the frame count.
        val groups = FrameDiagnostics.DiagnosisKind.entries.mapNotNull { kind ->
            val ofKind = diagnoses.filter { kind in it.kinds }
            // Kinds with no frames get no group.
            if (ofKind.isEmpty()) return@mapNotNull null
            val rejected = ofKind.count { rejectedByPath[it.path]!!.isNotEmpty() }
            Group("kind:${kind.name}", formatGroupLabel(kind.label, ofKind.size, rejected), ofKind.map { it.path }.toSet(), rejected)
        }
        // Rows keep the diagnosis order. With 45 diagnoses, 30 become rows and the other 15 fold
        // into "more".
        val rows = diagnoses.take(FRAME_ROW_LIMIT).map { d ->
            val rejectedBy = rejectedByPath[d.path]!!
            Row("frame:${d.path}", formatFrameRow(d, rejectedBy), setOf(d.path), rejectedBy)
        }
        val tail = diagnoses.drop(FRAME_ROW_LIMIT)
        // more is null when there are 30 diagnoses or fewer.
        val more = if (tail.isEmpty()) null else {
            val rejected = tail.count { rejectedByPath[it.path]!!.isNotEmpty() }
            Group("more", "…and ${tail.size} more" + formatRejected(rejected), tail.map { it.path }.toSet(), rejected)
        }
        // The count is of diagnoses, not of measurements.
        val summary = FrameDiagnostics.describeFrameCount(diagnoses.size) +
            if (rejectedCount > 0) " $rejectedCount rejected by a limit." else ""
        return Reported(summary, groups, rows, more)
    }

    /** `<kind> — N frame(s)`, plus a rejected count when any frame was rejected. */
    fun formatGroupLabel(kindLabel: String, count: Int, rejected: Int): String =
        "$kindLabel — $count frame${if (count == 1) "" else "s"}${formatRejected(rejected)}"

    /** A frame's line, followed by the limits it breached when there are any. */
    fun formatFrameRow(diagnosis: FrameDiagnostics.Diagnosed, rejectedBy: List<String>): String =
        FrameDiagnostics.fileNameOf(diagnosis.path) +
            if (rejectedBy.isEmpty()) "" else "  · rejected: ${rejectedBy.joinToString(", ")}"

    /**
     * Zero or a negative count adds nothing to the label.
     */
    private fun formatRejected(rejected: Int): String = if (rejected > 0) " · $rejected rejected" else ""
}
