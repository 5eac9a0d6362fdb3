package com.taldarix.nightfront.ninalog

import kotlin.math.sqrt

/** Running root-mean-square of the per-axis guide distances. Mutable so frames can be folded in one at a time. */
class RmsAccumulator {
    var count: Int = 0
        private set
    private var raSumSquares = 0.0
    private var decSumSquares = 0.0

    /**
     * Squaring makes the sign of each distance irrelevant.
     */
    fun add(ra: Double, dec: Double) {
        count++
        raSumSquares += ra * ra
        decSumSquares += dec * dec
    }

    /** The RMS so far, or null over an empty population. */
    fun toRms(): GuideRms? =
        if (count == 0) {
            // Returning null avoids dividing by a zero count.
            null
         } else
            GuideRms(count, sqrt(raSumSquares / count), sqrt(decSumSquares / count))
}
