package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import kotlin.math.atan
import kotlin.math.hypot

/**
 * Which HEALPix tiles of an order cover the view, and which order and
 * subdivision suit the current zoom.
 */
internal object HealpixCoverage {
    /** Sky radians per screen pixel at the current zoom. */
    fun pixelScale(projection: SkyView): Double = 1.0 / projection.focalPx

    /** The widest screen angle the view spans (diagonal), radians. */
    fun fieldOfView(projection: SkyView): Double =
        2 * atan(hypot(projection.widthPx / 2.0, projection.heightPx / 2.0) / projection.focalPx / 2)

    /**
     * The shallowest HEALPix order, starting from [orderFloor] (at least 3), at which
     * one tile spans at most [targetPixelsPerTile] screen pixels, capped at
     * [orderCeiling].
     */
    fun chooseOrder(
        projection: SkyView,
        orderFloor: Int,
        orderCeiling: Int,
        targetPixelsPerTile: Int,
    ): Int {
        // A shallow survey caps below the usual floor — return its ceiling rather than
        // the floor, which would request tiles past the survey's depth.
        if (orderCeiling <= 3) return orderCeiling.coerceAtLeast(0)
        // Walk from the shallowest order up until a tile is small enough on screen.
        var order = orderFloor.coerceAtLeast(3)
        val scale = pixelScale(projection)
        while (order < orderCeiling) {
            // Rearranged, a tile's span divided by the scale must be at most the target. With
            // 0.001 rad per pixel and a target of 256, the walk stops once pixelSize is 0.256 rad
            // or less.
            if (HealpixGrid.pixelSize(order) / targetPixelsPerTile <= scale) break
            order++
        }
        return order
    }

    /**
     * The subdivision count drawn for a tile of [order], doubled from 2 up to 64
     * while a subdivision would still span more than 16 screen pixels.
     */
    fun chooseNside(projection: SkyView, order: Int): Int {
        val spanPixels = HealpixGrid.pixelSize(order) * projection.focalPx
        var nside = 2
        // With a 500-pixel span, nside doubles 2, 4, 8, 16, 32, where 500/32 ≈ 15.6 stops it. The
        // result is always a power of two from 2 to 64.
        while (nside < 64 && spanPixels / nside > 16.0) {
            nside *= 2
        }
        return nside
    }

    /** A tile center as a unit vector, rotated to galactic when [galactic] is set. */
    fun pixelCenter(order: Int, ipix: Long, galactic: Boolean): DoubleArray {
        val icrs = HealpixGrid.pixelToVector(order, ipix, 0.5, 0.5)
        return if (galactic) Rotation.rotate(icrs) else icrs
    }

    /**
     * Every HEALPix tile of [order] that could appear inside [projection]'s
     * field, nearest the view center first, bounded by the view diagonal (at most
     * 90°). Each base pixel whose cone overlaps the cap is subdivided only as far
     * as that overlap survives, so the work tracks the tiles found rather than every
     * tile the cap touches.
     */
    fun coveringPixels(projection: SkyView, order: Int, galactic: Boolean): List<Long> {
        val center = projection.direction
        val radius = fieldOfView(projection).coerceAtMost(Math.toRadians(90.0))
        val found = mutableListOf<Pair<Long, Double>>()
        fun recurse(p: Long, z: Int) {
            val tc = pixelCenter(z, p, galactic)
            val d = HealpixGrid.angularDistance(center, tc)
            // The margin adds the tile's own angular size, so a tile whose center lies outside the
            // cap but whose edge reaches in is kept.
            if (d > radius + HealpixGrid.pixelAngularSize(z, p)) return
            // Nested numbering: the children of p one order deeper are 4p to 4p+3.
            if (z == order) found.add(p to d) else for (k in 0 until 4) recurse(4 * p + k, z + 1)
        }
        // Order 0 has 12 base pixels, the roots of every descent.
        for (p0 in 0L until 12) recurse(p0, 0)
        // Tiles are ordered by center distance, so the nearest are requested first.
        return found.sortedBy { it.second }.map { it.first }
    }
}
