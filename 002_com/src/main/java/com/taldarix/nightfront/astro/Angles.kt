package com.taldarix.nightfront.astro

/** Sidereal time and angle differences, in degrees. */
object Angles {
    /** Local mean sidereal time at [julianDay] for an observer at east [longitudeDeg], in [0, 360). */
    fun localSiderealDegrees(julianDay: Double, longitudeDeg: Double): Double =
        (Frame.meanSiderealTime(julianDay) + longitudeDeg).mod(360.0)

    /** The short-way gap between two angles, 0–180°. */
    fun angleDistance(a: Double, b: Double): Double = angularDifference(a, b)

    /** The short-way gap between two angles, 0–180°. */
    fun difference(a: Double, b: Double): Double = angularDifference(a, b)
}

/** The equatorial frame's clock: Greenwich mean sidereal time. */
object Frame {
    /** Greenwich mean sidereal time at [julianDay] (IAU 1982 expression), in degrees in [0, 360). */
    fun meanSiderealTime(julianDay: Double): Double {
        val t = (julianDay - 2451545.0) / 36525.0
        return (280.46061837 + 360.98564736629 * (julianDay - 2451545.0) + 0.000387933 * t * t - t * t * t / 38710000.0)
            .mod(360.0)
    }
}
