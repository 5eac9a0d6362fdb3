/*
 * Holds a median and MAD, plus optional low and high levels.
 */
package com.taldarix.nightfront.processing

data class SourceStatistics(
    val median: Float,
    val mad: Float,
    val low: Float = Float.NaN,
    val high: Float = Float.NaN,
) {
    companion object {
        /**
         * Every empty() call returns this one all-NaN instance.
         */
        private val EMPTY_STATS = SourceStatistics(Float.NaN, Float.NaN)
        fun empty(): SourceStatistics = EMPTY_STATS
    }
}
