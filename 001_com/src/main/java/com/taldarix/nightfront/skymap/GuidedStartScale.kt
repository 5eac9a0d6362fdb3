package com.taldarix.nightfront.skymap

import kotlin.math.abs

/**
 * Starting image scale [arcsec/px] and where it came from, together with the rig's and the
 * posting's scales when they are known.
 */
data class GuidedStartScale(
    val source: String,
    val arcsecPerPx: Double,
    val rigArcsecPerPx: Double?,
    val postingArcsecPerPx: Double?,
) {
    /**
     * Percent difference of the posting scale from the rig scale when it exceeds 3%;
     * null when the two agree within 3% or either scale is missing.
     */
    val mismatchPercent: Double?
        get() {
            val rig = rigArcsecPerPx ?: return null
            val posting = postingArcsecPerPx ?: return null
            // Measured relative to the rig scale, so rig 2.0 and posting 2.1 give 5%, which is
            // reported, while 2.05 gives 2.5%, which is not.
            val mismatch = abs(posting - rig) / rig * 100.0
            return if (mismatch > 3.0) mismatch else null
        }

    companion object
}
