package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.SkyPosition
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A plane tangent to the sky at ([raDeg], [decDeg]); points on it are given in degrees east and
 * north of the center.
 */
class TangentPlane(raDeg: Double, decDeg: Double) {
    private val center = toVector(raDeg, decDeg)
    private val east: DoubleArray
    private val north: DoubleArray

    init {
        val ra = Math.toRadians(raDeg)
        val dec = Math.toRadians(decDeg)
        // This east vector is a unit vector perpendicular to the center, and stays defined even at
        // the poles.
        east = doubleArrayOf(-sin(ra), cos(ra), 0.0) // Direction where RA grows.
        north = doubleArrayOf(-sin(dec) * cos(ra), -sin(dec) * sin(ra), cos(dec)) // Where declination grows.
    }

    /**
     * Projection of the point (RA/Dec, degrees) onto the plane: two numbers in degrees from the center — to the east and to the north.
     * Returns null for points 90° or more from the center.
     */
    fun project(ra: Double, dec: Double): DoubleArray? {
        val p = toVector(ra, dec)
        val along = p[0] * center[0] + p[1] * center[1] + p[2] * center[2]
        // The negated test also rejects NaN. along is the cosine of the distance from the center.
        if (!(along > 1e-9)) return null // 90° or more from the center.
        // This is a gnomonic projection: a point 45° east maps to tan 45° = 1 radian, or about
        // 57.3 "degrees", so only small offsets are true angles.
        return doubleArrayOf(
            Math.toDegrees((p[0] * east[0] + p[1] * east[1] + p[2] * east[2]) / along),
            Math.toDegrees((p[0] * north[0] + p[1] * north[1] + p[2] * north[2]) / along),
        )
    }

    /** RA/Dec of the point of the plane given in degrees east and north of the center. */
    fun unproject(ra: Double, dec: Double): SkyPosition {
        val e = Math.toRadians(ra)
        val n = Math.toRadians(dec)
        // The parameters are east and north offsets. The point on the plane is normalized back
        // onto the sphere.
        val x = center[0] + e * east[0] + n * north[0]
        val y = center[1] + e * east[1] + n * north[1]
        val z = center[2] + e * east[2] + n * north[2]
        val length = sqrt(x * x + y * y + z * z)
        return toEquatorial(x / length, y / length, z / length)
    }

    companion object {

        /** Unit vector pointing to RA/Dec (degrees). */
        fun toVector(ra: Double, dec: Double): DoubleArray {
            val r = Math.toRadians(ra)
            val d = Math.toRadians(dec)
            return doubleArrayOf(cos(d) * cos(r), cos(d) * sin(r), sin(d))
        }

        /** RA/Dec (degrees) of the unit vector (x, y, z). */
        fun toEquatorial(x: Double, y: Double, z: Double): SkyPosition {
            val dec = Math.toDegrees(atan2(z, hypot(x, y)))
            // At a pole the RA is undefined and is set to 0. mod keeps it in 0..360.
            val ra = if (hypot(x, y) == 0.0) 0.0 else Math.toDegrees(atan2(y, x)).mod(360.0)
            return SkyPosition(ra, dec)
        }
    }
}
