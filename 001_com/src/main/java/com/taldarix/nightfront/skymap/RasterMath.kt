package com.taldarix.nightfront.skymap

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Math helpers for texture level selection and raster downsampling.
 */
internal object RasterMath {
    /**
     * Converts natural logs to base 2 in levelFor.
     */
    private val LOG2 = ln(2.0)

    /** Shader gamma for the given renderer name: 0.55 for "DIRECT3D", 1.05 otherwise. */
    fun gammaFor(glVendor: String?): Double = if (glVendor == "DIRECT3D") 0.55 else 1.05

    /**
     * Texture level for a triangle mesh. [apX] holds each vertex's screen
     * x/y pair, [apY] the x/y pair it maps to, [idx] the triangles. Triangles
     * outside the screen rectangle are skipped; the smallest squared stretch
     * of the rest picks the level, offset by [cosFov]. Returns 0 when no
     * triangle is visible or one is already below the threshold.
     */
    fun levelForTriangles(
        apX: FloatArray,
        apY: FloatArray,
        idx: ShortArray,
        halfWidth: Float,
        halfHeight: Float,
        cosFov: Double
    ): Int {
        // Early-exit bound that matches levelFor. A squared stretch below 2^(2(1+cosFov)) makes
        // 0.5*log2 - cosFov less than 1, so the level is 0. With cosFov 0, r2 is 4.
        val r2 = 2.0.pow(2 * (1 + cosFov))
        var worst = Double.MAX_VALUE
        var t = 0
        while (t < idx.size) {
            // Indices come in triples and each one addresses an x/y pair. So idx.size must be a
            // multiple of 3, and every index must be below half the array length.
            val ia = 2 * idx[t]
            val ib = 2 * idx[t + 1]
            val ic = 2 * idx[t + 2]
            t += 3
            val ax = apX[ia]
            val ay = apX[ia + 1]
            val bx = apX[ib]
            val by = apX[ib + 1]
            val cx = apX[ic]
            val cy = apX[ic + 1]
            // Skip triangles entirely outside the screen rectangle.
            if (max(ax, max(bx, cx)) < 0f || min(ax, min(bx, cx)) > halfWidth ||
                max(ay, max(by, cy)) < 0f || min(ay, min(by, cy)) > halfHeight
            ) {
                continue
            }
            val stretch = solveRoot(
                (bx - ax).toDouble(),
                (by - ay).toDouble(),
                (cx - ax).toDouble(),
                (cy - ay).toDouble(),
                (apY[ib] - apY[ia]).toDouble(),
                (apY[ib + 1] - apY[ia + 1]).toDouble(),
                (apY[ic] - apY[ia]).toDouble(),
                (apY[ic + 1] - apY[ia + 1]).toDouble()
            )
            // Null means a degenerate triangle. It neither counts as visible nor affects the
            // level.
            if (stretch != null) {
                if (stretch < worst) {
                    worst = stretch
                }
                // worst only decreases, so once it is under r2 the result is 0 whatever triangles
                // follow.
                if (worst < r2) {
                    return 0
                }
            }
        }
        // No triangle was both visible and non-degenerate.
        if (worst == Double.MAX_VALUE) {
            return 0
        }
        return levelFor(worst, cosFov)
    }

    /** Level for a squared stretch, offset by [r] and clamped to 0..3. */
    fun levelFor(level: Double, r: Double): Int =
        (floor(0.5 * ln(level) / LOG2 - r))
            .toInt()
            .coerceIn(0, 3)

    /**
     * Squared smallest singular value of the linear map that sends the
     * screen edges e1, e2 to (physX, physY) and (ndcX, ndcY); null when the
     * screen edges are nearly parallel.
     */
    fun solveRoot(
        e1x: Double,
        e1y: Double,
        e2x: Double,
        e2y: Double,
        physX: Double,
        physY: Double,
        ndcX: Double,
        ndcY: Double
    ): Double? {
        // Determinant of the screen edges; near zero means there is no unique linear map.
        val d = e1x * e2y - e2x * e1y
        if (abs(d) < 1e-9) {
            return null
        }
        // g1..g4 are the map's matrix entries, found by inverting the 2x2 screen-edge matrix.
        val g1 = (physX * e2y - ndcX * e1y) / d
        val g2 = (ndcX * e1x - physX * e2x) / d
        val g3 = (physY * e2y - ndcY * e1y) / d
        val g4 = (ndcY * e1x - physY * e2x) / d
        // a is the sum of squared entries (s1² + s2²) and b is the determinant (s1*s2), so the
        // smaller s² is (a - sqrt(a² - 4b²)) / 2.
        val a = g1 * g1 + g2 * g2 + g3 * g3 + g4 * g4
        val b = g1 * g4 - g2 * g3
        val disc = a * a - 4 * b * b
        // Rounding can make the discriminant slightly negative, so it is clamped at 0.
        return (a - sqrt(if (disc > 0.0) disc else 0.0)) / 2
    }

    /** Average a `w` x `h` buffer of `bpp` bytes per pixel to half size. */
    fun halve(pixels: ByteArray, w: Int, h: Int, bpp: Int): ByteArray {
        // Odd dimensions would leave an unpaired row or column.
        require(w % 2 == 0 && h % 2 == 0 && pixels.size == w * h * bpp) {
            "halve needs an even ${w}x$h raster of ${w * h * bpp} bytes"
        }
        val w2 = w / 2
        val h2 = h / 2
        val dst = ByteArray(w2 * h2 * bpp)
        val rowBytes = w * bpp
        for (y in 0 until h2) {
            val src0 = 2 * y * rowBytes
            val src1 = src0 + rowBytes
            var dstRow = y * w2 * bpp
            for (x0 in 0 until w2) {
                val s0 = src0 + 2 * bpp * x0
                val s1 = src1 + 2 * bpp * x0
                for (c in 0 until bpp) {
                    // Bytes are masked to 0..255 before summing, and shr 2 floors the mean. For
                    // example 200, 201, 202, 203 sum to 806, which gives 201. The sum is at most
                    // 1020.
                    dst[dstRow + c] = (((pixels[s0 + c].toInt() and 0xff) +
                        (pixels[s0 + bpp + c].toInt() and 0xff) +
                        (pixels[s1 + c].toInt() and 0xff) +
                        (pixels[s1 + bpp + c].toInt() and 0xff)) shr 2).toByte()
                }
                dstRow += bpp
            }
        }
        return dst
    }
}
