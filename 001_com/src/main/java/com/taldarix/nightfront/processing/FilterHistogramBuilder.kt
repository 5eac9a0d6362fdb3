package com.taldarix.nightfront.processing

/**
 * Pure builder for the per-filter frame-measure histograms.
 *
 * For every [FrameMeasure] the filter's usable values are binned into equal-width bins over their own
 * [min, max] range, and within every bin each frame is tallied by which criteria match it:
 *
 *  - [HistogramBin.kept] — no criterion matches the frame.
 *  - [HistogramBin.droppedHere] — THIS measure's criterion matches it.
 *  - [HistogramBin.droppedElsewhere] — only other criteria match it.
 *
 * [FilterHistograms.keptOverall] counts the filter's frames that no criterion matches.
 */
object FilterHistogramBuilder {

    /**
     * One equal-width bin with its frames tallied in three classes; [total] is their sum.
     */
    data class HistogramBin(
        val from: Double,
        val to: Double,
        val kept: Int,
        val droppedHere: Int,
        val droppedElsewhere: Int,
    ) {
        val total: Int get() = kept + droppedHere + droppedElsewhere
    }

    /**
     * One measure's histogram plus the counts behind it.
     */
    data class MeasureHistogram(
        val measure: FrameMeasure,
        val bins: List<HistogramBin>,
        /** Frames that gave no usable value for this measure (null, NaN, or rejected by its criterion). */
        val sentinels: Int,
        /** Frames left out as unfitted before any measure was looked at. */
        val excludedUnfitted: Int,
        /** Frames in [bins]. */
        val binned: Int,
        /** Frames no criterion matches. */
        val kept: Int,
        /** Frames this measure's criterion matches. */
        val droppedHere: Int,
        /** Frames this measure's criterion does not match but another criterion does. */
        val droppedElsewhere: Int,
        /** Frames accepted by the new-frame predicate. */
        val newCount: Int,
        /** Median of the new frames' binned values — null when there are none. */
        val newMedian: Double?,
        /** SHORT reason the histogram is empty or flat, or null when data exists. */
        val note: String?,
    ) {
        /**
         * Mutates this instance and returns it, so it can be chained onto the constructor call.
         */
        fun setMedian(m: Double?): MeasureHistogram {
            median = m
            return this
        }

        /** The criterion's value for this measure, when the measure has a criterion. */
        var median: Double? = null
            /**
             * Declared outside the primary constructor, so equals, hashCode, toString and copy
             * ignore it. A copy carries null.
             */
            private set
    }

    /** One filter's histograms plus the frame counts they belong to. */
    data class FilterHistograms(
        val filter: String,
        /** Every frame of the filter. */
        val frames: Int,
        /** Frames accepted by the new-frame predicate. */
        val newFrames: Int,
        val histograms: List<MeasureHistogram>,
        /** Frames no criterion matches. */
        val keptOverall: Int,
    )

    /**
     * Build the measure histograms for one [filter].
     *
     * @param filter the filter's name (echoed back in [FilterHistograms.filter]).
     * @param frames the filter's frames.
     * @param criteria this filter's criteria.
     * @param isNew picks the frames counted as new (the median basis).
     */
    fun buildHistograms(
        filter: String,
        frames: List<FrameMeasurement>,
        criteria: FrameSelectionCriteria,
        isNew: (FrameMeasurement) -> Boolean,
    ): FilterHistograms {
        // Unfitted frames are left out up front when the criteria ask for it.
        val surviving = if (criteria.excludeUnfitted) {
            frames.filter { !CriterionMatcher.FrameRules.isUnfitted(it) }
        } else {
            frames
        }
        /**
         * Zero when excludeUnfitted is off.
         */
        val excludedUnfitted = frames.size - surviving.size
        val histograms = FrameMeasure.entries.map { measure ->
            val kind = measure.criterion
            // The measure's values for THIS filter's frames — null, NaN and values the criterion
            // rejects are left out: an invalid value can be neither binned nor classified.
            val valued: List<Pair<FrameMeasurement, Double>> = surviving.mapNotNull { f ->
                val v = measure.valueOf(f) ?: return@mapNotNull null
                // Dropping NaN here also keeps lo and hi from becoming NaN, which would break the
                // bin range.
                if (v.isNaN()) null
                else if (kind != null && CriterionMatcher.FrameRules.rejects(kind, v)) null
                else f to v
            }
            // Every surviving frame is either binned or counted here.
            val sentinels = surviving.size - valued.size
            // With no usable values, lo and hi are both 0.0, giving a single empty bin [0, 0].
            val lo = valued.minOfOrNull { it.second } ?: 0.0
            val hi = valued.maxOfOrNull { it.second } ?: 0.0
            // Twelve equal-width bins over THIS filter's own value range. An empty set or a single
            // repeated value collapses to one bin, so the width is never zero.
            val binCount = if (hi > lo) 12 else 1
            val binWidth = if (hi > lo) (hi - lo) / 12 else 0.0
            val counts = List(binCount) { IntArray(3) }
            valued.forEach { (f, v) ->
                val i = if (hi > lo) ((v - lo) / binWidth).toInt().coerceIn(0, binCount - 1) else 0
                // The slot order 0/1/2 matches kept/droppedHere/droppedElsewhere in the mapping
                // below. A frame matched by its own criterion counts as droppedHere even if others
                // also match.
                val c = if (passes(criteria, f, kind)) 1
                    else if (otherAllowed(kind, criteria, f)) 2
                    else 0
                counts[i][c]++
            }
            val bins = counts.mapIndexed { i, c ->
                val from = if (hi > lo) lo + i * binWidth else lo
                val to = if (hi > lo) lo + (i + 1) * binWidth else hi
                HistogramBin(from, to, kept = c[0], droppedHere = c[1], droppedElsewhere = c[2])
            }
            // Median (the upper one for an even count) of the new frames' values.
            val spanSorted = valued.filter { (f, _) -> isNew(f) }.map { it.second }.sorted()
            // Index size/2 picks the upper middle. For example, four values give index 2, the
            // third smallest.
            val median = spanSorted.takeIf { it.isNotEmpty() }?.let { it[it.size / 2] }
            // The first matching reason wins, so "no frames" is reported ahead of the later
            // checks.
            val note = when {
                frames.isEmpty() ->
                    "no frames"
                surviving.isEmpty() ->
                    "every frame's star fit failed"
                valued.isEmpty() ->
                    "no frame produced a usable measurement"
                hi <= lo ->
                    "every frame measured the same"
                else -> null
            }
            // Frames that no criterion of their own filter matches.
            val tail = surviving.count { f -> CriterionKind.entries.none { k -> CriterionMatcher.FrameRules.matches(k, f, criteria) } }
            val passesCriterion = surviving.count { passes(criteria, it, kind) }
            // Frames matched by this measure's own criterion are excluded, so droppedHere and
            // droppedElsewhere never overlap.
            val failsCriterion = surviving.count { f -> !passes(criteria, f, kind) && otherAllowed(kind, criteria, f) }
            val newCount = surviving.count(isNew)
            // The criterion's threshold is attached after construction. It stays null for a
            // measure without a criterion.
            MeasureHistogram(
                measure = measure,
                bins = bins,
                sentinels = sentinels,
                excludedUnfitted = excludedUnfitted,
                binned = valued.size,
                kept = tail,
                droppedHere = passesCriterion,
                droppedElsewhere = failsCriterion,
                newCount = newCount,
                newMedian = median,
                note = note,
            ).setMedian(kind?.let { CriterionMatcher.FrameRules.threshold(it, criteria) })
        }
        /**
         * These counts use all frames, including unfitted ones, so keptOverall and newFrames can
         * differ from the per-measure kept and newCount when excludeUnfitted is on.
         */
        return FilterHistograms(
            filter = filter,
            frames = frames.size,
            newFrames = frames.count(isNew),
            histograms = histograms,
            keptOverall = frames.count { f -> CriterionKind.entries.none { k -> CriterionMatcher.FrameRules.matches(k, f, criteria) } },
        )
    }

    /** THIS measure's own criterion matches the frame. */
    private fun passes(
        criteria: FrameSelectionCriteria,
        f: FrameMeasurement,
        kind: CriterionKind?,
    ): Boolean = kind != null && CriterionMatcher.FrameRules.matches(kind, f, criteria)

    /** A criterion other than this measure's own matches the frame. */
    private fun otherAllowed(
        kind: CriterionKind?,
        criteria: FrameSelectionCriteria,
        f: FrameMeasurement,
    ): Boolean = CriterionKind.entries.any { it != kind && CriterionMatcher.FrameRules.matches(it, f, criteria) }
}
