package com.taldarix.nightfront.skymap

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Finds the star at a clicked point and refines where its centroid is, to
 * sub-pixel precision, so a calibration pin can sit on the star.
 *
 * The search and the centroid run in the window's pixel coordinates; the
 * click is converted from FITS coordinates on entry and the result back on
 * exit.
 */
object StarLocator {

    /**
     * Where the star is, in FITS coordinates, or null when there is no star
     * to lock.
     *
     * Two steps:
     *  1. Find the brightest pixel within [searchRadius] pixels of the
     *     click.
     *  2. Run a weighted-centroid loop from there, weighting the background
     *     -subtracted flux by a Gaussian matched to the star's own width,
     *     and stop when a step is under 1e-5 pixels, or after 100
     *     iterations.
     *
     * Null when the brightest pixel nearby is less than five robust sigmas
     * above the background, when the weights sum to nothing, or when the
     * centroid wanders farther than [searchRadius] plus twice the star's
     * width from the brightest pixel.
     */
    fun locateStar(
        window: PixelWindow,
        fitsX: Double,
        fitsY: Double,
        searchRadius: Double,
    ): Pair<Double, Double>? {
        // The click arrives in FITS coordinates, but the search and centroid below work in window
        // pixels; the result is converted back on every return path.
        val center = window.screenToWindow(fitsX, fitsY)
        val cx = center.first
        val cy = center.second

        // A robust background over the whole window: the median pixel and
        // the scaled median absolute deviation.
        val sorted = window.values.copyOf().also { it.sort() }
        // The upper middle element for an even count. The copy is sorted so the window's own pixel
        // order is untouched.
        val median = sorted[sorted.size / 2].toDouble()
        val deviations = DoubleArray(sorted.size) { abs(sorted[it] - median) }
        deviations.sort()
        // 1.4826 times the median absolute deviation estimates a Gaussian sigma. The floor keeps a
        // flat patch (MAD 0) from making any pixel pass the 5-sigma test; e.g. a median of 200
        // gives a sigma of at least 0.2.
        val sigma = max(
            1.4826 * deviations[deviations.size / 2],
            0.001 * max(1.0, abs(median)), // floor for near-constant patches
        )

        // Step 1: the brightest pixel inside the search radius.
        var bestX = -1
        var bestY = -1
        var bestValue = Double.NEGATIVE_INFINITY
        for (y in 0 until window.height) {
            for (x in 0 until window.width) {
                if (hypot(x - cx, y - cy) > searchRadius) continue
                val v = window.pixelAt(x, y).toDouble()
                if (v > bestValue) {
                    bestValue = v
                    bestX = x
                    bestY = y
                }
            }
        }
        // bestX stays -1 when no pixel lies within the radius, e.g. a click outside the window.
        if (bestX < 0 || bestValue - median < 5.0 * sigma) return null

        // Step 2: iterative weighted centroid, at the star's scale.
        val width = estimateStarWidth(window, bestX, bestY, median)
        var sx = bestX.toDouble()
        var sy = bestY.toDouble()
        val support = 4.0 * width

        repeat(100) {
            var sumW = 0.0
            var sumXW = 0.0
            var sumYW = 0.0
            val minX = max(0, (sx - support).toInt() - 1)
            val maxX = min(window.width - 1, (sx + support).toInt() + 1)
            val minY = max(0, (sy - support).toInt() - 1)
            val maxY = min(window.height - 1, (sy + support).toInt() + 1)
            for (y in minY..maxY) {
                for (x in minX..maxX) {
                    val dx = x - sx
                    val dy = y - sy
                    if (dx * dx + dy * dy > support * support) continue
                    // Pixels below the background give negative weights here, so they pull the
                    // centroid away from themselves.
                    val weight = (window.pixelAt(x, y) - median) *
                        exp(-(dx * dx + dy * dy) / (2 * width * width))
                    sumW += weight
                    sumXW += weight * dx
                    sumYW += weight * dy
                }
            }
            // Written negated so a NaN sum is refused as well as zero or a negative sum.
            if (!(sumW > 0.0)) return null

            // The step is doubled because a Gaussian weight of the star's own width moves the
            // weighted mean only halfway to the true center. With the star at 10.4 and the guess
            // at 10, the weighted mean is 10.2 and the doubled step lands on 10.4.
            val deltaX = 2.0 * sumXW / sumW
            val deltaY = 2.0 * sumYW / sumW
            sx += deltaX
            sy += deltaY

            if (hypot(sx - bestX, sy - bestY) > searchRadius + 2.0 * width) return null
            if (hypot(deltaX, deltaY) < 1e-5) return window.windowToScreen(sx, sy)
        }
        // After 100 steps the last estimate is returned even if it has not settled.
        return window.windowToScreen(sx, sy)
    }

    /** The star's width in pixels: the flux-weighted RMS distance from the
     *  peak over a 5-pixel disk, divided by sqrt(2) and clamped to [1, 4];
     *  1.5 when nothing there is above [background]. */
    private fun estimateStarWidth(
        window: PixelWindow,
        centerX: Int,
        centerY: Int,
        background: Double,
    ): Double {
        var sumW = 0.0
        var sumR2W = 0.0
        for (y in max(0, centerY - 5)..min(window.height - 1, centerY + 5)) {
            for (x in max(0, centerX - 5)..min(window.width - 1, centerX + 5)) {
                val r2 = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)
                if (r2 > 25) continue
                // Unlike the centroid, negative flux is clipped to zero here so it cannot shrink
                // the width.
                val weight = max(0.0, window.pixelAt(x, y) - background)
                sumW += weight
                sumR2W += weight * r2
            }
        }
        if (!(sumW > 0.0)) return 1.5
        // For a 2D Gaussian the mean r² is 2σ², so halving gives σ². For example, a weighted mean
        // r² of 8 gives a width of 2.
        return sqrt(sumR2W / sumW / 2.0).coerceIn(1.0, 4.0)
    }
}
