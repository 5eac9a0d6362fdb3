package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.astro.SkyView
import kotlin.math.atan
import kotlin.math.cos

/**
 * Click-to-aim support for the panel overlay: nearest-point search and a
 * default field-of-view estimate.
 */
internal object PanelProjector {

    /**
     * Returns the point in [binLists] (packed x, y, z unit vectors) closest
     * to the given position within [radiusDeg], or null if there is none.
     */
    fun findNearest(
        binLists: List<DoubleArray>,
        raDeg: Double, decDeg: Double,
        radiusDeg: Double,
    ): SkyPoint? {
        val target = TangentPlane.toVector(raDeg, decDeg)
        val cosLimit = cos(Math.toRadians(radiusDeg))   // distances compared as cosines, not angles
        // Starting at the limit means only points within radiusDeg qualify. Using >= accepts a
        // point exactly at the limit and keeps the last of equally close points.
        var bestCos = cosLimit
        var bestList: DoubleArray? = null
        var bestI = -1
        for (cell in binLists) {
            // A trailing partial triple is ignored.
            for (c in 0 until cell.size / 3) {
                val cosAngle = cell[3 * c] * target[0] +
                    cell[3 * c + 1] * target[1] +
                    cell[3 * c + 2] * target[2]
                if (cosAngle >= bestCos) { bestCos = cosAngle; bestList = cell; bestI = c }
            }
        }
        // This is also null when binLists is empty or no array holds a full triple.
        val found = bestList ?: return null
        return TangentPlane.toEquatorial(
            found[3 * bestI], found[3 * bestI + 1], found[3 * bestI + 2],
        ).let { SkyPoint(it.raDeg, it.decDeg) }
    }

    /** Field of view in degrees across [sensorSize] at the projection's focal length. */
    fun fieldOfView(
        projection: SkyView,
        sensorSize: Double = 12.0,
    ): Double = Math.toDegrees(2.0 * atan(sensorSize / projection.focalPx / 2.0))
}
