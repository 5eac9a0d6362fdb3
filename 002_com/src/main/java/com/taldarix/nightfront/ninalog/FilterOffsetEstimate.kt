package com.taldarix.nightfront.ninalog

/**
 * Estimated per-filter focus offsets relative to [referenceFilter].
 *
 * @param referenceFilter the common reference filter, or null.
 * @param offsets one entry per filter.
 * @param pairsUsed number of comparisons used.
 * @param maxGapMinutes widest gap between two paired outcomes.
 * @param maxTemperatureDeltaC widest temperature difference between two paired
 *   outcomes.
 * @param notes caveats about the estimate.
 */
data class FilterOffsetEstimate(
    val referenceFilter: String?,
    val offsets: List<FilterOffset>,
    val pairsUsed: Int,
    val maxGapMinutes: Long,
    val maxTemperatureDeltaC: Double,
    val notes: List<String>,
)
