package com.taldarix.nightfront.ninalog

/**
 * A filter's altitude profile: sub-frame counts and altitude bands. [fwhmBinX] is the binning
 * charted for FWHM.
 */
data class AltitudeFilter(
    val filter: String,
    val subs: Int,
    /** Subs without a measured FWHM. */
    val unmeasured: Int,
    val moonlit: Int,
    val twilight: Int,
    val unsafe: Int,
    val cloud: Int,
    /** Subs without a reference. */
    val noReference: Int,
    val charted: Int,
    val bands: List<AltitudeBand>,
    val fwhmBinX: Int?,
    /** Sub-frames whose binning differed from [fwhmBinX]. */
    val fwhmOtherBinning: Int,
    /** Altitude to raise to, in whole degrees, if any. */
    val raiseToDeg: Int?,
) {
    /** Charted subs short of 30, floored at zero. */
    fun missingCharted(): Int = (30 - charted).coerceAtLeast(0)
}
