package com.taldarix.nightfront.astro

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The local horizon basis as plain vectors, built from LST and latitude once
 * per frame.
 */
internal class SkyFrame(private val lstDeg: Double, private val latitudeDeg: Double) {

    /**
     * The trig values are computed once per frame and reused by every conversion.
     */
    private val sinPhi = sin(Math.toRadians(latitudeDeg))
    private val cosPhi = cos(Math.toRadians(latitudeDeg))
    private val sinLst = sin(Math.toRadians(lstDeg))
    private val cosLst = cos(Math.toRadians(lstDeg))

    // Basis vectors of the horizon frame: north, east and zenith.
    val northVector = doubleArrayOf(-sinPhi * cosLst, -sinPhi * sinLst, cosPhi)
    /**
     * East has no z component, so it lies in the equatorial plane. The three basis vectors are
     * mutually orthogonal unit vectors.
     */
    val eastVector = doubleArrayOf(-sinLst, cosLst, 0.0)
    val zenithVector = doubleArrayOf(cosPhi * cosLst, cosPhi * sinLst, sinPhi)

    /** A unit vector -> altitude/azimuth; vectors with no horizontal component map to 0 az. */
    fun vectorToAltAz(x: Double, y: Double, z: Double): AltAzimuth {
        // Dot products with the basis give the north, east and up components.
        val pn = x * northVector[0] + y * northVector[1] + z * northVector[2]
        val pe = x * eastVector[0] + y * eastVector[1] + z * eastVector[2]
        val pu = x * zenithVector[0] + y * zenithVector[1] + z * zenithVector[2]
        // Using atan2 with hypot keeps altitude defined at the zenith and for vectors that aren't
        // exactly unit length.
        val altitudeDegrees = Math.toDegrees(atan2(pu, hypot(pn, pe)))
        val azimuthDegrees = if (pn == 0.0 && pe == 0.0) 0.0
        else Math.toDegrees(atan2(pe, pn)).let { if (it < 0) it + 360.0 else it }
        return AltAzimuth(altitudeDegrees, azimuthDegrees)
    }

    /** Horizontal position as a unit vector (the basis vectors' combination). */
    fun horizontalToVector(altitudeDegrees: Double, azimuthDegrees: Double): DoubleArray {
        val a = Math.toRadians(altitudeDegrees)
        val az = Math.toRadians(azimuthDegrees)
        // These are the local north, east and up components before mapping onto the basis.
        val n = cos(a) * cos(az)
        val e = cos(a) * sin(az)
        val u = sin(a)
        return doubleArrayOf(
            n * northVector[0] + e * eastVector[0] + u * zenithVector[0],
            n * northVector[1] + e * eastVector[1] + u * zenithVector[1],
            n * northVector[2] + e * eastVector[2] + u * zenithVector[2],
        )
    }

    /** Altitude/azimuth -> RA/dec in this frame at this LST (the transform's inverse). */
    fun horizontalToRaDec(altitudeDegrees: Double, azimuthDegrees: Double): RaDec {
        val v = horizontalToVector(altitudeDegrees, azimuthDegrees)
        val dec = Math.toDegrees(atan2(v[2], hypot(v[0], v[1])))
        // At a pole x and y are both zero, so RA is set to 0 rather than left to atan2.
        val ra = if (v[0] == 0.0 && v[1] == 0.0) 0.0
        else Math.toDegrees(atan2(v[1], v[0])).let { if (it < 0) it + 360.0 else it }
        return RaDec(ra, dec)
    }
}
