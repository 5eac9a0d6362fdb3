/*
 * Holds one filter's estimated focus offset in steps: median, minimum, maximum and pair count.
 */
package com.taldarix.nightfront.ninalog

/**
 * Instances make up the offsets list of FilterOffsetEstimate.
 */
data class FilterOffset(
    val filter: String,
    val medianSteps: Int,
    val pairs: Int,
    val minSteps: Int,
    val maxSteps: Int,
)
