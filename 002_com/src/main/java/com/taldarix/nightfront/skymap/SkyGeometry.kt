/*
 * Finds the stored sky point closest to a position within an angular limit, and converts a view's
 * focal length into a field-of-view angle.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.SkyPosition
import com.taldarix.nightfront.astro.SkyView
import kotlin.math.atan
import kotlin.math.cos

internal object SkyGeometry {
    // Each buffer packs unit vectors as consecutive (x, y, z) triples.
    fun nearestPoint(points: List<DoubleArray>, ra: Double, dec: Double, maxAngleDeg: Double): SkyPosition? {
        val target = TangentPlane.toVector(ra, dec)
        var bestIndex = -1
        var bestBuf: DoubleArray? = null
        // For unit vectors the dot product is the cosine of the angle, so starting from
        // cos(maxAngleDeg) admits only points within that angle; 60 gives 0.5. Using >= lets a
        // later point win a tie.
        var bestDot = cos(Math.toRadians(maxAngleDeg))
        for (buf in points) {
            // Integer division ignores any incomplete trailing triple.
            val n = buf.size / 3
            for (i in 0 until n) {
                val dot = buf[3 * i] * target[0] +
                    buf[3 * i + 1] * target[1] +
                    buf[3 * i + 2] * target[2]
                if (dot >= bestDot) {
                    bestDot = dot
                    bestBuf = buf
                    bestIndex = i
                }
            }
        }
        val buf = bestBuf ?: return null
        return TangentPlane.toEquatorial(buf[3 * bestIndex], buf[3 * bestIndex + 1], buf[3 * bestIndex + 2])
    }

    fun fieldOfView(view: SkyView, sensorSize: Double = 12.0): Double {
        // The full angle is 2·atan(sensorSize / (2·focalPx)); sensorSize 12 with focalPx 6 gives
        // 90 degrees.
        return Math.toDegrees(2.0 * atan(sensorSize / view.focalPx / 2.0))
    }
}
