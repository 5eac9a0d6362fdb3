package com.taldarix.nightfront.export

import com.taldarix.nightfront.astro.OffsetSolver
import com.taldarix.nightfront.astro.StellarMotion

/**
 * A target's coordinates, pixel scale and comparison stars, with optional
 * proper-motion data used to move the coordinates by an epoch offset.
 */
class ShiftedOrbit(
    val raDeg: Double?,
    val decDeg: Double?,
    val pixelScale: Double?,
    val segments: List<ComparisonStar>,
    /** Proper-motion data; null without it. */
    private val motion: StellarMotion? = null,
) {
    /**
     * Returns a copy with the coordinates moved by [estimatedEpochOffsetSec], or
     * this unchanged when motion data, a coordinate or a finite offset is missing.
     */
    fun withOffset(estimatedEpochOffsetSec: Double): ShiftedOrbit {
        if (motion == null || !motion.isValid) return this
        // A null coordinate returns this object, so the proper-motion data stays attached for a
        // later call.
        val noRa = raDeg ?: return this
        val noDec = decDeg ?: return this
        if (!estimatedEpochOffsetSec.isFinite()) return this
        val (ra, dec) = OffsetSolver.TimeScale.propagate(noRa, noDec, motion, estimatedEpochOffsetSec)
        // The copy has no motion data, so calling withOffset on it returns it unchanged and the
        // shift is never applied twice.
        return ShiftedOrbit(ra, dec, pixelScale, segments, null)
    }
}
