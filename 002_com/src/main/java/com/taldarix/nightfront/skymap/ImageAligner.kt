package com.taldarix.nightfront.skymap

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Registers a rendered survey image against the picture, both band-passed the same way: a
 * pyramid of halved levels, a coarse search over rotation, scale and shift at the top level, then
 * a refinement level by level. A transform takes the moving image's pixels to the reference's;
 * its score is the normalised cross-correlation of the two over the pixels both cover.
 */
internal object ImageAligner {

    /** A reference level ready for correlation. */
    class Prepared(val image: SnapImage)

    /** Level 0 is [image]; each further level halves the one before, up to three levels while the short side stays at least 128 px. */
    fun pyramid(image: SnapImage): List<SnapImage> {
        val levels = arrayListOf(image)
        while (levels.size < 3 && min(levels.last().width, levels.last().height) >= 128) {
            levels += ImageFilters.downsample(levels.last())
        }
        return levels
    }

    fun prepare(image: SnapImage): Prepared = Prepared(image)

    /**
     * The best rotation (within ±[angleRangeDeg]), scale (within 1 ± [scaleRange]) and whole-pixel
     * shift (within ±[maxShift]) about the moving image's centre, with its score. Shifts are ranked
     * on the moving image's brightest pixels; each rotation and scale's best shift is then scored in
     * full.
     */
    fun coarseAlign(
        moving: SnapImage,
        reference: SnapImage,
        angleRangeDeg: Double,
        angleStepDeg: Double,
        scaleRange: Double,
        scaleStep: Double,
        maxShift: Int,
    ): Pair<Similarity, Double> {
        val cx = (moving.width - 1) / 2.0
        val cy = (moving.height - 1) / 2.0
        val bright = brightestPixels(moving, 500)
        var best = Similarity(cx, cy, 1.0, 0.0, 0.0, 0.0)
        var bestScore = Double.NEGATIVE_INFINITY
        val angleSteps = (angleRangeDeg / angleStepDeg).toInt()
        val scaleSteps = (scaleRange / scaleStep).toInt()
        for (i in -angleSteps..angleSteps) for (j in -scaleSteps..scaleSteps) {
            val angle = Math.toRadians(i * angleStepDeg)
            val scale = 1.0 + j * scaleStep
            val a = scale * cos(angle)
            val b = scale * sin(angle)
            var shiftX = 0
            var shiftY = 0
            var shiftSum = Double.NEGATIVE_INFINITY
            for (dy in -maxShift..maxShift) for (dx in -maxShift..maxShift) {
                var sum = 0.0
                for (k in bright) {
                    val x = (k % moving.width) - cx
                    val y = (k / moving.width) - cy
                    val rx = Math.round(cx + a * x - b * y + dx).toInt()
                    val ry = Math.round(cy + b * x + a * y + dy).toInt()
                    if (rx in 0 until reference.width && ry in 0 until reference.height) {
                        val r = reference.pixelAt(rx, ry)
                        if (!r.isNaN()) sum += moving.pixels[k] * r
                    }
                }
                if (sum > shiftSum) {
                    shiftSum = sum
                    shiftX = dx
                    shiftY = dy
                }
            }
            val candidate = Similarity(cx, cy, a, b, shiftX.toDouble(), shiftY.toDouble())
            val score = correlation(moving, reference, candidate, 0.0)
            if (score > bestScore) {
                bestScore = score
                best = candidate
            }
        }
        return best to bestScore
    }

    /**
     * Improves [start] by coordinate ascent on shift, rotation and scale, halving the steps when no
     * move helps, for at most [iterations] rounds or until the shift step falls below [tolerance]
     * px. Pixels within [margin] of the reference's edges are not compared.
     */
    fun refine(
        moving: SnapImage,
        reference: Prepared,
        start: Similarity,
        iterations: Int,
        tolerance: Double,
        margin: Double,
    ): Pair<Similarity, Double> {
        var current = start
        var score = correlation(moving, reference.image, current, margin)
        var shiftStep = 1.0
        var turnStep = 0.002
        var scaleStep = 0.002
        repeat(iterations) {
            if (shiftStep < tolerance) return current to score
            var moved = false
            val scale = sqrt(current.a * current.a + current.b * current.b)
            val angle = Math.atan2(current.b, current.a)
            val tries = listOf(
                current.copy(tx = current.tx + shiftStep), current.copy(tx = current.tx - shiftStep),
                current.copy(ty = current.ty + shiftStep), current.copy(ty = current.ty - shiftStep),
                turned(current, scale, angle + turnStep), turned(current, scale, angle - turnStep),
                turned(current, scale * (1 + scaleStep), angle), turned(current, scale * (1 - scaleStep), angle),
            )
            for (candidate in tries) {
                val s = correlation(moving, reference.image, candidate, margin)
                if (s > score) {
                    score = s
                    current = candidate
                    moved = true
                }
            }
            if (!moved) {
                shiftStep /= 2
                turnStep /= 2
                scaleStep /= 2
            }
        }
        return current to score
    }

    private fun turned(t: Similarity, scale: Double, angle: Double): Similarity =
        t.copy(a = scale * cos(angle), b = scale * sin(angle))

    /** Indices of the [count] brightest finite pixels. */
    private fun brightestPixels(image: SnapImage, count: Int): IntArray =
        image.pixels.indices.filter { !image.pixels[it].isNaN() }
            .sortedByDescending { image.pixels[it] }
            .take(count)
            .toIntArray()

    /**
     * Normalised cross-correlation of moving(p) and reference(T(p)), bilinear in the reference,
     * over the pixels where both are finite and T(p) lies [margin] px inside the reference; NaN
     * when fewer than 16 pixels take part or either side is flat.
     */
    fun correlation(moving: SnapImage, reference: SnapImage, t: Similarity, margin: Double): Double {
        var n = 0
        var sm = 0.0; var sr = 0.0; var smm = 0.0; var srr = 0.0; var smr = 0.0
        val maxX = reference.width - 1 - margin
        val maxY = reference.height - 1 - margin
        for (y in 0 until moving.height) for (x in 0 until moving.width) {
            val m = moving.pixelAt(x, y)
            if (m.isNaN()) continue
            val p = t.transformPoint(x.toDouble(), y.toDouble())
            if (p[0] < margin || p[1] < margin || p[0] > maxX || p[1] > maxY) continue
            val x0 = min(floor(p[0]).toInt(), reference.width - 2)
            val y0 = min(floor(p[1]).toInt(), reference.height - 2)
            val fx = p[0] - x0
            val fy = p[1] - y0
            val r = (reference.pixelAt(x0, y0) * (1 - fx) + reference.pixelAt(x0 + 1, y0) * fx) * (1 - fy) +
                (reference.pixelAt(x0, y0 + 1) * (1 - fx) + reference.pixelAt(x0 + 1, y0 + 1) * fx) * fy
            if (r.isNaN()) continue
            n++
            sm += m; sr += r; smm += m * m; srr += r * r; smr += m * r
        }
        if (n < 16) return Double.NaN
        val cov = smr - sm * sr / n
        val vm = smm - sm * sm / n
        val vr = srr - sr * sr / n
        if (vm <= 0.0 || vr <= 0.0) return Double.NaN
        return cov / sqrt(vm * vr)
    }
}
