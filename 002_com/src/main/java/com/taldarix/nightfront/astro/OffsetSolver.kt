package com.taldarix.nightfront.astro

import kotlin.math.cos

/** Moves catalog positions along their proper motion. */
object OffsetSolver {
    /**
     * The J2000 position (RA, Dec in degrees) of a star measured at [motion]'s epoch, carried
     * linearly to [epochYear]. The RA rate already holds the cos(Dec) factor, as catalogs give it.
     */
    fun positionAtEpoch(raDeg: Double, decDeg: Double, motion: StellarMotion, epochYear: Double): Pair<Double, Double> {
        val years = epochYear - motion.epochYear
        val decShift = motion.pmDecMasYr * years / 3_600_000.0
        val raShift = motion.pmRaMasYr * years / 3_600_000.0 / cos(Math.toRadians(decDeg))
        return ((raDeg + raShift) % 360.0 + 360.0) % 360.0 to (decDeg + decShift).coerceIn(-90.0, 90.0)
    }

    /** Seconds from J2000.0 (2000-01-01T12:00:00Z) to [epochSecond], the offset [com.taldarix.nightfront.export.ShiftedOrbit.withOffset] takes. */
    fun offsetFor(epochSecond: Long): Double = (epochSecond - 946_728_000L).toDouble()
}
