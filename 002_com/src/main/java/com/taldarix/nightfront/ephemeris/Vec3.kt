package com.taldarix.nightfront.ephemeris

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/** A 3-vector. */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(other: Vec3): Vec3 = Vec3(x + other.x, y + other.y, z + other.z)
    operator fun minus(other: Vec3): Vec3 = Vec3(x - other.x, y - other.y, z - other.z)
    /**
     * times(-1.0) reverses the direction.
     */
    operator fun times(scalar: Double): Vec3 = Vec3(x * scalar, y * scalar, z * scalar)

    /**
     * Zero for perpendicular vectors, and a.dot(a) equals length() squared.
     */
    fun dot(other: Vec3): Double = x * other.x + y * other.y + z * other.z

    /** Right-handed cross product `this × other` — normal to the orbital plane when
     *  `this` is position (AU) and `other` is velocity (AU/day). */
    fun cross(other: Vec3): Vec3 = Vec3(
        y * other.z - z * other.y,
        z * other.x - x * other.z,
        x * other.y - y * other.x,
    )
    /**
     * The same units as the components, so AU for a position.
     */
    fun length(): Double = sqrt(x * x + y * y + z * z)

    /** The same as [times] and [length], under the names the ephemeris code uses. */
    fun scale(scalar: Double): Vec3 = times(scalar)
    fun norm(): Double = length()

    /** For an equatorial vector: right ascension and declination, in degrees. */
    fun raDeg(): Double = longitudeDeg()
    fun decDeg(): Double = latitudeDeg()

    /** Ecliptic longitude in degrees, normalised to `[0°, 360°)`. */
    fun longitudeDeg(): Double = Math.toDegrees(atan2(y, x)).let { if (it < 0.0) it + 360.0 else it }

    /** Ecliptic latitude in degrees, in `[-90°, 90°]`. */
    fun latitudeDeg(): Double = Math.toDegrees(atan2(z, hypot(x, y)))

    /**
     * Declared empty so companion extension functions can be attached to Vec3.
     */
    companion object
}
