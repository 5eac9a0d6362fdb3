package com.taldarix.nightfront.astro

import com.taldarix.nightfront.ephemeris.EarthHeliocentricPosition
import com.taldarix.nightfront.ephemeris.Propagator
import com.taldarix.nightfront.ephemeris.Vec3
import kotlin.math.cos
import kotlin.math.sin

/**
 * Light travel time corrections along a sky direction, based on the position
 * given by a [Propagator].
 *
 * - [emissionTime] moves an observation time back by the light travel time.
 * - [arrivalTime] moves a time forward by the light travel time.
 */
object LightTravelTime {
    /**
     * Light travel time in seconds: the propagated position projected onto the
     * direction toward RA/Dec, scaled by 499.004783836 s per unit length.
     */
    fun lightTravelSeconds(jd: Double, raDegrees: Double, decDegrees: Double,
                           propagator: Propagator): Double =
        propagator.propagate(jd).dot(toUnitVector(raDegrees, decDegrees)) *
            (499.004783836)

    /**
     * The time at which light observed at [jd] was emitted, converted with
     * [DeltaT.toUtSeconds].
     */
    fun emissionTime(jd: Double, raDegrees: Double, decDegrees: Double,
                     propagator: Propagator = EarthHeliocentricPosition): Double {
        // Seconds are turned into days before being subtracted from the Julian date. The result is
        // in UT seconds, while arrivalTime returns a Julian date.
        val emitted = jd - lightTravelSeconds(jd, raDegrees, decDegrees, propagator) / 86_400.0
        return DeltaT.toUtSeconds(emitted)
    }

    /**
     * The Julian date of [utSeconds] moved forward by the light travel time
     * toward RA/Dec.
     */
    fun arrivalTime(utSeconds: Double, raDegrees: Double, decDegrees: Double,
                    propagator: Propagator = EarthHeliocentricPosition): Double {
        // The correction uses the position at the starting time only, with no iteration.
        val jd = DeltaT.utSecondsToJd(utSeconds)
        return jd + lightTravelSeconds(jd, raDegrees, decDegrees, propagator) / 86_400.0
    }

    /** Unit vector toward RA/Dec. */
    fun toUnitVector(raDegrees: Double, decDegrees: Double): Vec3 {
        val ra = Math.toRadians(raDegrees)
        val dec = Math.toRadians(decDegrees)
        // Example: RA 90° and Dec 0° give (0, 1, 0). Dec 90° gives (0, 0, 1) for any RA.
        return Vec3(cos(dec) * cos(ra), cos(dec) * sin(ra), sin(dec))
    }
}
