package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.SkyFrame
import com.taldarix.nightfront.astro.SkyView
import kotlin.math.PI

/**
 * A stereographic chart projection centred at ([originX], [originY]), with
 * [pixelsPerUnit] pixels per tangent-plane unit. The three basis vectors are
 * the view's direction, right and up axes in horizon-frame coordinates.
 */
internal class SkyProjection(
    val originX: Double,
    val originY: Double,
    val pixelsPerUnit: Double,
    /** The view direction in the horizon frame. */
    val centerBasis: DoubleArray,
    /** The view's right axis (direction × up) in the horizon frame. */
    val rightBasis: DoubleArray,
    /** The view's up axis in the horizon frame. */
    val upBasis: DoubleArray,
    /** The horizon band width, in pixels. */
    val bandPx: Double,
) {
    /** The horizon-frame direction shown at pixel `(x, y)`: the inverse of the
     * stereographic projection. */
    fun evaluateBasis(x: Double, y: Double): DoubleArray {
        // Screen y grows downward, so ty is flipped so that up on screen is positive along
        // upBasis.
        val tx = (x - originX) / pixelsPerUnit
        val ty = (originY - y) / pixelsPerUnit
        val tr2 = tx * tx + ty * ty
        val denom = 4.0 + tr2
        // With orthonormal bases the weights give a unit vector, because (4 − r²)² + 16r² = (4 +
        // r²)². At r = 0 the result is centerBasis; at r = 2, wc = 0 and wt = 0.5, a direction 90°
        // from the centre.
        val wc = (4.0 - tr2) / denom
        val wt = 4.0 / denom
        val out = DoubleArray(3)
        for (k in 0..2) out[k] = wc * centerBasis[k] + wt * (tx * rightBasis[k] + ty * upBasis[k])
        return out
    }

    /** Chart pixels per sky degree at `(x, y)`. The stereographic scale grows
     * outward as `pixelsPerUnit · (1 + r²/4)` at tangent-plane radius `r`. */
    fun angularScaleAt(x: Double, y: Double): Double {
        val tx = (x - originX) / pixelsPerUnit
        val ty = (originY - y) / pixelsPerUnit
        // The derivative of r = 2·tan(θ/2) is 1 + r²/4, so at r = 2 the scale is twice the
        // centre's.
        val group = pixelsPerUnit * (1.0 + 0.25 * (tx * tx + ty * ty)) // px per radian at r
        return group * PI / 180.0                                       // px per degree
    }

    companion object {
        /** Builds the projection for [view].
         * @param bandPx the horizon band width, in pixels. */
        fun create(
            view: SkyView,
            frame: SkyFrame,
            bandPx: Double = 0.75,
        ): SkyProjection {
            val d = view.direction
            val u = view.upVector
            // dir × up: the view's right axis.
            val r = doubleArrayOf(
                d[1] * u[2] - d[2] * u[1],
                d[2] * u[0] - d[0] * u[2],
                d[0] * u[1] - d[1] * u[0],
            )
            return SkyProjection(
                view.widthPx / 2.0, view.heightPx / 2.0, view.focalPx,
                mapRows(d, frame),
                mapRows(r, frame),
                mapRows(u, frame),
                bandPx,
            )
        }

        /** [ds] in the frame's basis: its dots with the frame's three axes,
         * as `{north, east, zenith}`. */
        private fun mapRows(ds: DoubleArray, frame: SkyFrame): DoubleArray {
            val m = frame.northVector
            val e = frame.eastVector
            val z = frame.zenithVector
            // These are coordinates in the frame only when its three axes are orthonormal.
            return doubleArrayOf(
                ds[0] * m[0] + ds[1] * m[1] + ds[2] * m[2],
                ds[0] * e[0] + ds[1] * e[1] + ds[2] * e[2],
                ds[0] * z[0] + ds[1] * z[1] + ds[2] * z[2],
            )
        }
    }
}
