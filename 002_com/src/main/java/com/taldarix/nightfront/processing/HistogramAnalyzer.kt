package com.taldarix.nightfront.processing

/**
 * Frame distributions: every frame measure as a twelve-bin histogram per
 * filter, every frame counted by its fate, plus the measure's criterion
 * threshold and the new frames' count and median.
 */
object HistogramAnalyzer {

    private const val BINS: Int = 12

    /** A frame's fate in one measure's histogram. */
    enum class BinFate {
        KEPT,
        DROPPED_HERE,
        DROPPED_ELSEWHERE
    }

    /**
     * One histogram bin: frame counts per fate. A frame lands in exactly
     * one — [BinFate.DROPPED_ELSEWHERE] catches frames a *different* statistic
     * drops and that this statistic doesn't.
     */
    data class Bin(
        val from: Double,
        val to: Double,
        val kept: Int,
        val droppedHere: Int,
        val droppedElsewhere: Int
    ) {
        val total: Int get() = kept + droppedHere + droppedElsewhere
    }

    /** One binned frame: its path, its histogram bin and its fate. */
    data class Placement(val path: String, val bin: Int, val segment: BinFate)

    /**
     * One measure's histogram for one filter. [sentinels] counts frames with
     * no value, a NaN value or a degenerate value for the measure's criterion;
     * [excludedUnfitted] counts frames left out before binning for a failed
     * star fit; [binned] counts the frames with a usable value. [note] carries
     * the reason a chart has no proper bins; [placements] is empty for a flat
     * range.
     */
    data class MeasureHistogram(
        val measure: Metric,
        val bins: List<Bin>,
        val sentinels: Int,
        val excludedUnfitted: Int,
        val binned: Int,
        val kept: Int,
        val droppedHere: Int,
        val droppedElsewhere: Int,
        val newCount: Int,
        val newMedian: Double?,
        val note: String?,
        val placements: List<Placement>
    ) {
        /**
         * The measure's criterion threshold under the current criteria. Null
         * where the measure has no criterion. Filled by [analyze] through
         * [withMedian].
         */
        var median: Double? = null
            private set

        /** Sets [median] and returns this histogram. */
        fun withMedian(value: Double?): MeasureHistogram = apply { median = value }
    }

    /**
     * Everything a filter's charts need. [keptOverall] counts the filter's
     * frames that no statistic breaches, each frame once.
     */
    data class FilterHistograms(
        val filter: String,
        val frames: Int,
        val newFrames: Int,
        val histograms: List<MeasureHistogram>,
        val keptOverall: Int
    )

    /**
     * One filter's frames → its charts.
     */
    fun analyze(
        filter: String,
        frames: List<FrameMeasurement>,
        criteria: FrameSelectionCriteria,
        isNew: (FrameMeasurement) -> Boolean
    ): FilterHistograms {
        // With rejectUnmeasurable on, frames whose star fit failed never reach the bins.
        val usable = if (criteria.rejectUnmeasurable) {
            frames.filter { BreachDetector.hasBreach(it).not() }
        } else {
            frames
        }
        /**
         * Zero whenever rejectUnmeasurable is off.
         */
        val unmeasurableCount = frames.size - usable.size
        val histograms = Metric.entries.map { metric ->
            val threshold = metric.criterion
            val valued = usable.mapNotNull { frame ->
                val value = metric.valueOf(frame) ?: return@mapNotNull null
                // Kotlin's && binds tighter than ||, so the degenerate check runs only for a
                // measure with a criterion, and NaN is dropped for every measure.
                if (value.isNaN() || threshold != null &&
                    BreachDetector.isDegenerate(threshold, value)
                ) {
                    null
                } else {
                    frame to value
                }
            }
            val excluded = usable.size - valued.size
            // The 0.0 fallback only applies when valued is empty, which makes the range flat.
            val low = valued.minOfOrNull { (_, value) -> value } ?: 0.0
            val high = valued.maxOfOrNull { (_, value) -> value } ?: 0.0
            // The maximum value lands in the last bin (binIndex clamps to it).
            // A degenerate range (no values, or all values equal) gets one bin.
            val flat = valued.isEmpty() || high <= low
            val slots = if (flat) 1 else BINS
            // Example: low 2, high 8 gives width 0.5, so bin 3 spans 3.5 to 4.0.
            val width = if (flat) 0.0 else (high - low) / BINS
            val counts = Array(slots) { IntArray(3) }
            // Each frame's fate and its bin; a non-finite value gets no bin and
            // no placement.
            val placed = valued.mapNotNull { (frame, value) ->
                val index = binIndex(value, low, high) ?: return@mapNotNull null
                // The own-statistic check comes first, so a frame breached by both its own and
                // another statistic counts as dropped here, never elsewhere.
                val fate = when {
                    isDroppedHere(criteria, frame, threshold) -> BinFate.DROPPED_HERE
                    isDroppedElsewhere(threshold, criteria, frame) -> BinFate.DROPPED_ELSEWHERE
                    else -> BinFate.KEPT
                }
                // The fate's ordinal is the column index, so BinFate's three entries must stay in
                // step with IntArray(3).
                counts[index][fate.ordinal]++
                Placement(frame.path, index, fate)
            }
            val bins = counts.mapIndexed { index, c ->
                Bin(
                    from = if (flat) low else low + index * width,
                    to = if (flat) high else low + (index + 1) * width,
                    kept = c[BinFate.KEPT.ordinal],
                    droppedHere = c[BinFate.DROPPED_HERE.ordinal],
                    droppedElsewhere = c[BinFate.DROPPED_ELSEWHERE.ordinal]
                )
            }
            val newValues = valued.filter { (frame, _) -> isNew(frame) }
                .map { (_, value) -> value }.sorted()
            MeasureHistogram(
                measure = metric,
                bins = bins,
                sentinels = excluded,
                excludedUnfitted = unmeasurableCount,
                binned = valued.size,
                // Frames no statistic breaches.
                kept = usable.count { frame ->
                    FrameStatistic.entries.none { BreachDetector.breaches(it, frame, criteria) }
                },
                droppedHere = usable.count { isDroppedHere(criteria, it, threshold) },
                // Frames another statistic drops and this one doesn't.
                droppedElsewhere = usable.count {
                    !isDroppedHere(criteria, it, threshold) && isDroppedElsewhere(threshold, criteria, it)
                },
                newCount = usable.count(isNew),
                newMedian = newValues.takeIf { it.isNotEmpty() }?.get(newValues.size / 2),
                note = when {
                    // The first matching reason wins, from the widest cause to the narrowest.
                    frames.isEmpty() -> "no frames"
                    usable.isEmpty() -> "every frame's star fit failed"
                    valued.isEmpty() -> "no frame produced a usable measurement"
                    flat -> "every frame measured the same"
                    else -> null
                },
                placements = if (flat) emptyList() else placed
            ).withMedian(threshold?.let { BreachDetector.threshold(it, criteria) })
        }
        /**
         * Counted over all frames, including ones left out before binning, so it can differ from
         * each histogram's kept.
         */
        val kept = frames.count { frame ->
            FrameStatistic.entries.none { BreachDetector.breaches(it, frame, criteria) }
        }
        return FilterHistograms(filter, frames.size, frames.count(isNew), histograms, kept)
    }

    /** Which of the twelve bins [value] falls in, by the range's own scale.
     *  A non-finite value gets no bin; a degenerate range puts every value in
     *  the first bin. */
    fun binIndex(value: Double, low: Double, high: Double): Int? {
        if (!value.isFinite()) return null
        if (high <= low) return 0
        // Example: low 0, high 12, value 12 scales to 12 and is clamped to bin 11.
        val scaled = (value - low) / ((high - low) / BINS)
        if (scaled < 0) return 0
        return scaled.toInt().coerceIn(0, BINS - 1)
    }

    /** Whether the measure's own criterion statistic breaches the frame. */
    private fun isDroppedHere(
        filters: FrameSelectionCriteria,
        breakdown: FrameMeasurement,
        metric: FrameStatistic?
    ): Boolean {
        // A measure with no criterion never drops a frame here.
        return metric != null && BreachDetector.breaches(metric, breakdown, filters)
    }

    /** Whether any statistic other than [metric] breaches the frame. */
    private fun isDroppedElsewhere(
        metric: FrameStatistic?,
        criteria: FrameSelectionCriteria,
        frame: FrameMeasurement
    ): Boolean =
        FrameStatistic.entries.any { it != metric && BreachDetector.breaches(it, frame, criteria) }
}
