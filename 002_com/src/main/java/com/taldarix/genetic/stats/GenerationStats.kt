package com.taldarix.genetic.stats

/** Statistics of one objective over one generation's population. */
data class GenerationStats(
    val generation: Int,
    val best: Double,
    val worst: Double,
    val mean: Double,
    val stdDev: Double,
)
