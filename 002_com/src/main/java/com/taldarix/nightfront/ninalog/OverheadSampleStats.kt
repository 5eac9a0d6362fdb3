package com.taldarix.nightfront.ninalog

/**
 * Summary of a set of overhead-duration samples (seconds): count, median, p75, max, mean and min.
 * Null statistics when there are no samples.
 */
data class OverheadSampleStats(
    val n: Int,
    val medianSec: Double?,
    val p75Sec: Double?,
    val maxSec: Double?,
    val meanSec: Double? = null,
    val minSec: Double? = null,
) {
    companion object {
        /** Summarize [samples] (seconds). Returns an all-null summary for an empty list. */
        fun summarize(samples: List<Double>): OverheadSampleStats {
            // Early return is needed because percentile and last() would fail on an empty list;
            // mean and min fall back to their null defaults.
            if (samples.isEmpty()) return OverheadSampleStats(0, null, null, null)
            val sorted = samples.sorted()
            return OverheadSampleStats(
                n = sorted.size, medianSec = percentile(sorted, 0.5),
                p75Sec = percentile(sorted, 0.75), maxSec = sorted.last(),
                meanSec = sorted.average(), minSec = sorted.first(),
            )
        }

        /** Linear-interpolated percentile of an already-sorted, non-empty list. */
        fun percentile(sorted: List<Double>, p: Double): Double {
            // p must lie in 0..1. Example: [10, 20, 30, 40] at p=0.75 gives idx 2.25, so 30 + (40
            // - 30) * 0.25 = 32.5.
            val idx = (sorted.size - 1) * p
            val lo = kotlin.math.floor(idx).toInt()
            val hi = kotlin.math.ceil(idx).toInt()
            // A whole-number idx hits one element exactly, which skips the interpolation.
            return if (lo == hi) sorted[lo] else sorted[lo] + (sorted[hi] - sorted[lo]) * (idx - lo)
        }
    }
}
