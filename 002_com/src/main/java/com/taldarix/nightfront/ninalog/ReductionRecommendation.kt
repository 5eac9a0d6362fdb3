/*
 * Bundles one rule's finding (counts, total minutes, remedy text and optional typed remedies) with
 * two per-night averages derived from the totals.
 */
package com.taldarix.nightfront.ninalog

/** One redundancy finding with its cost and remedy. */
data class ReductionRecommendation(
    val rule: ReductionRule,
    val occurrences: Int,
    val nightsAffected: Int,
    val imagingNights: Int,
    val totalMinutes: Double,
    val detector: String,
    val remedy: String,
    val tradeOff: String?,
    val evidence: List<ReductionEvidence>,
    val rangeStart: RotatorRangeStartRemedy? = null,
    val tolerance: ToleranceRemedy? = null,
    val filterOffsets: FilterOffsetEstimate? = null,
) {
    /**
     * Averages over all imaging nights; for example, 30 minutes over 10 nights gives 3.0, and zero
     * nights gives 0.0 instead of a division by zero.
     */
    val minutesPerImagingNight: Double
        get() = if (imagingNights == 0) 0.0 else totalMinutes / imagingNights

    /**
     * The same guard, averaged only over the nights the rule affected.
     */
    val minutesPerAffectedNight: Double
        get() = if (nightsAffected == 0) 0.0 else totalMinutes / nightsAffected
}
