package com.taldarix.nightfront.model

/**
 * Shared handling of camera pixel binning. Binning is an integer factor combining NxN pixels (1 =
 * full resolution, 2 = 2x2, ...).
 */
object Binning {
    /** The valid binning factors. */
    val binningValues: List<Int> = listOf(1, 2, 3, 4)

    /** Normalize a (possibly null or non-positive) binning factor: anything below 2 is full-res (1). */
    fun toBinning(value: Int?): Int = if (value != null && value > 0) value else 1

    /** Like [toBinning] but null when full-resolution. */
    fun toBinningOrNull(value: Int?): Int? = toBinning(value).takeIf { it > 1 }

    /** Binning as an `N×N` label with a multiplication sign. */
    fun toTimesLabel(binning: Int): String = "${binning}×$binning"

    /** Binning as an `NxN` label. */
    fun toXLabel(binning: Int): String = "${binning}x$binning"
}
