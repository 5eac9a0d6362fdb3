package com.taldarix.nightfront.ninalog

/**
 * The remedy for a tolerance set tighter than what is achieved.
 *
 * - [currentValue] is what the tolerance is set to, or `null` when there is none.
 * - [recommendedValue] is the suggested new value; [achievedP75] is the 75th
 *   percentile of the achieved values, taken over [achievedSamples] samples.
 * - [roundsSaved] counts the rounds the new value would save.
 */
data class ToleranceRemedy(
    val unit: String,
    val currentValue: Double?,
    val recommendedValue: Double,
    val achievedP75: Double,
    val achievedSamples: Int,
    val roundsSaved: Int,
)
