package com.taldarix.genetic.stats

/** Statistics of one objective over one generation's population. */
data class GenerationStats(
    val generation: Int,
    val best: Double,
    val worst: Double,
    val mean: Double,
    val stdDev: Double,
    val median: Double,
) {
    companion object {
        /** The middle value of [values], or the mean of the two middle ones for an even count. */
        fun medianOf(values: List<Double>): Double {
            val sorted = values.sorted()
            val mid = sorted.size / 2
            return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
        }
    }
}
