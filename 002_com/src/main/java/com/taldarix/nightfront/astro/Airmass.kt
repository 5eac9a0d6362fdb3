package com.taldarix.nightfront.astro

import kotlin.math.cos
import kotlin.math.pow

/**
 * Airmass — the optical-path depth through the atmosphere toward a target at a given altitude, in
 * relative units where 1.0 is the zenith and larger values mean a longer path.
 *
 * The formula is a secant law corrected near the horizon, with the value held at 38.0 at low altitudes.
 */
object Airmass {

    /**
     * Airmass at altitude [altDeg] (degrees above the horizon).
     *
     * Returns 38.0 for altitudes at or below 4° (including below-horizon altitudes).
     */
    fun airmass(altDeg: Double): Double {
        // Below-horizon altitudes return before the power term is evaluated.
        if (altDeg <= 0.0) return 38.0
        val zenithDeg = 90.0 - altDeg
        // Within 4° of the horizon the value is held at the saturation level.
        if (zenithDeg >= 86.0) return 38.0
        // At the zenith (altDeg 90) the correction term is about 0.0003, giving an airmass of
        // about 0.9997.
        return 1.0 / (cos(Math.toRadians(zenithDeg)) + 0.50572 * (96.07995 - zenithDeg).pow(-1.6364))
    }
}
