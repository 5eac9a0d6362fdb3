package com.taldarix.nightfront.ninalog

/**
 * One row of the overhead summary: a single per-overhead delay setting, pure overhead ([stats]),
 * its failures, the optional [ditherBasis], and the computed recommended wait plus how many
 * [samples] backed it. [recommendedMinutes] is null when there is no recommendation.
 */
data class OverheadRow(
    val setting: OverheadDelayKind,
    val currentMinutes: Double,
    /** Null = no recommendation for this setting. */
    val recommendedMinutes: Double?,
    /** How [recommendedMinutes] is computed. */
    val statistic: SampleStatistic,
    /** Minimum number of [samples] for a recommendation. */
    val minimumSamples: Int,
    /** Samples actually backing [recommendedMinutes]. */
    val samples: Int,
    val stats: OverheadSampleStats,
    val failures: OverheadFailures,
    /** Caveat when the sample count is below [minimumSamples]; else null. */
    val belowThreshold: String?,
    /** Dither data folded into this row; null otherwise. */
    val ditherBasis: DitherBasis? = null,
) {
    /**
     * True exactly when recommendedMinutes is non-null, so it fails whenever the row carries no
     * recommendation, regardless of the sample count or belowThreshold.
     */
    val hasRecommendedMinutes: Boolean get() = recommendedMinutes != null
}
