package com.taldarix.nightfront.ephemeris

import kotlin.math.cos
import kotlin.math.sin

/**
 * The Earth's heliocentric position in equatorial J2000 coordinates (AU), from the low-precision
 * solar theory (mean longitude, mean anomaly and the two-term equation of centre; about 0.01°):
 * the Earth stands opposite the geocentric Sun.
 */
object EarthHeliocentricPosition : Propagator {
    /** A heliocentric position and its distance from the Sun. */
    data class Position(val vector: Vec3, val distanceAu: Double)

    /** The position at Julian date [jd]. */
    fun at(jd: Double): Position {
        val n = jd - 2451545.0
        val meanLongitude = Math.toRadians(280.460 + 0.9856474 * n)
        val meanAnomaly = Math.toRadians(357.528 + 0.9856003 * n)
        val sunLongitude = meanLongitude + Math.toRadians(1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly))
        val distance = 1.00014 - 0.01671 * cos(meanAnomaly) - 0.00014 * cos(2 * meanAnomaly)
        val sun = Vec3(distance * cos(sunLongitude), distance * sin(sunLongitude), 0.0)
        return Position(CoordinateTransforms.eclipticToEquatorial(sun.times(-1.0)), distance)
    }

    override fun propagate(t: Double): Vec3 = at(t).vector
}
