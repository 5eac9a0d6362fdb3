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
     * Returns a copy with the coordinates moved to [estimatedEpochOffsetSec] seconds after J2000.0, or
     * this unchanged when motion data, a coordinate or a finite offset is missing.
     */
    fun withOffset(estimatedEpochOffsetSec: Double): ShiftedOrbit {
        if (motion == null || !motion.isValid) return this
        // A null coordinate returns this object, so the proper-motion data stays attached for a
        // later call.
        val noRa = raDeg ?: return this
        val noDec = decDeg ?: return this
        if (!estimatedEpochOffsetSec.isFinite()) return this
        // The offset counts seconds from J2000.0; a Julian year is 365.25 days.
        val (ra, dec) = OffsetSolver.positionAtEpoch(noRa, noDec, motion, 2000.0 + estimatedEpochOffsetSec / 31_557_600.0)
        // The copy has no motion data, so calling withOffset on it returns it unchanged and the
        // shift is never applied twice.
        return ShiftedOrbit(ra, dec, pixelScale, segments, null)
    }
}
