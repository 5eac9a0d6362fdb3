package com.taldarix.nightfront.processing

import kotlin.math.abs

/** Per-pixel running sums, maxima and sample counts. */
class SensorModel(
    val sums: FloatArray,
    val maxima: FloatArray,
    val counts: IntArray,
) {
    class SensorOffset(
        val peak: Float,
        val clippedCells: Int,
    )

    /** Turns [sums] into per-pixel averages and returns the highest maximum
     *  together with the number of sampled pixels whose maximum reaches
     *  [clipThreshold]. Pixels never sampled are set to [fill], which is also
     *  returned as the peak when no pixel was sampled. */
    fun summarize(fill: Float, clipThreshold: Float): SensorOffset {
        var peak = Float.NEGATIVE_INFINITY
        var clipped = 0
        for (i in sums.indices) {
            if (counts[i] == 0) {
                sums[i] = fill
                continue
            }
            // Divides in place, so a second call would divide the averages again.
            sums[i] /= counts[i]
            val m = maxima[i]
            if (m > peak) peak = m
            if (m >= clipThreshold) clipped++
        }
        /**
         * Peak is still negative infinity when no pixel was sampled; the range check swaps it for
         * fill.
         */
        return SensorOffset(if (abs(peak) <= Float.MAX_VALUE) peak else fill, clipped)
    }

}
