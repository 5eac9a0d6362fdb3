/*
 * Holds a row-major 3x3 matrix for rotating Vec3 vectors between frames. Callers build rotations
 * from the companion, chain them with compose, and invert them with transpose; each operation
 * returns a new matrix.
 */
package com.taldarix.nightfront.ephemeris

import kotlin.math.cos
import kotlin.math.sin

/** A 3x3 matrix, stored row-major. */
class Matrix3(private val m: DoubleArray) {

    init {
        // Requires exactly nine entries, since every index below assumes 0..8.
        require(m.size == 9)
    }

    fun transform(v: Vec3): Vec3 = Vec3(
        m[0] * v.x + m[1] * v.y + m[2] * v.z,
        m[3] * v.x + m[4] * v.y + m[5] * v.z,
        m[6] * v.x + m[7] * v.y + m[8] * v.z,
    )

    /** This matrix, applied after [other]. */
    fun compose(other: Matrix3): Matrix3 {
        val r = DoubleArray(9)
        for (row in 0..2) {
            for (col in 0..2) {
                // Each entry is this row dotted with the other matrix's column, so a.compose(b)
                // applied to v equals a.transform(b.transform(v)).
                r[row * 3 + col] = m[row * 3] * other.m[col] + m[row * 3 + 1] * other.m[3 + col] + m[row * 3 + 2] * other.m[6 + col]
            }
        }
        return Matrix3(r)
    }

    /** The transpose; for a rotation this is the inverse. */
    fun transpose(): Matrix3 = Matrix3(doubleArrayOf(m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]))

    companion object {
        fun rotationX(angle: Double): Matrix3 {
            val c = cos(angle)
            val s = sin(angle)
            // These are frame rotations: a positive angle turns a vector by minus that angle. The
            // same holds for Y and Z.
            return Matrix3(doubleArrayOf(1.0, 0.0, 0.0, 0.0, c, s, 0.0, -s, c))
        }

        fun rotationY(angle: Double): Matrix3 {
            val c = cos(angle)
            val s = sin(angle)
            return Matrix3(doubleArrayOf(c, 0.0, -s, 0.0, 1.0, 0.0, s, 0.0, c))
        }

        fun rotationZ(angle: Double): Matrix3 {
            val c = cos(angle)
            val s = sin(angle)
            return Matrix3(doubleArrayOf(c, s, 0.0, -s, c, 0.0, 0.0, 0.0, 1.0))
        }
    }
}
