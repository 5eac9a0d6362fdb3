package com.taldarix.nightfront.skymap

import java.util.stream.IntStream
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Pure image math. All filters operate on [SnapImage] grayscale floats.
 */
internal object ImageFilters {

    /**
     * Runs [action] for every index in [0, count) on a parallel stream. Each pass writes
     * disjoint output cells, so the result equals a serial loop.
     */
    fun forEachParallel(count: Int, action: (Int) -> Unit) {
        // forEach blocks until every index has run, so a later pass may read this pass's output.
        IntStream.range(0, count).parallel().forEach { y: Int -> action(y) }
    }

    fun downsample(image: SnapImage): SnapImage {
        // Odd sizes drop the last row or column, e.g. 5×3 becomes 2×1. Each side is at least 1.
        val w = max(1, image.width / 2)
        val h = max(1, image.height / 2)
        val out = SnapImage(w, h)
        // Below 2 px there is no full 2×2 block, so the result stays all zeros.
        if (image.width < 2 || image.height < 2) return out
        forEachParallel(h) { y -> downsampleRow(w, image, out, y) }
        return out
    }

    /** Average the 2×2 block of source pixels (w2 = target width) into out's row y. */
    private fun downsampleRow(w2: Int, image: SnapImage, out: SnapImage, y: Int) {
        for (x in 0 until w2) {
            val sx = 2 * x
            val sy = 2 * y
            val top = sy * image.width + sx
            out.pixels[y * w2 + x] = 0.25f *
                (image.pixels[top] + image.pixels[top + 1] +
                    image.pixels[top + image.width] + image.pixels[top + image.width + 1])
        }
    }

    /** Stride-subsampled copy of the pixels that are not NaN. */
    fun subsampleValid(values: FloatArray, maxCount: Int = 200000): FloatArray {
        // Integer division: 399,999 values give step 1 and are all kept, up to nearly twice
        // maxCount.
        val step = max(1, values.size / maxCount)
        val buffer = FloatArray((values.size + step - 1) / step)
        var fill = 0
        var i = 0
        while (i < values.size) {
            if (!values[i].isNaN()) buffer[fill++] = values[i]
            i += step
        }
        // Trimmed to the non-NaN samples; the result may be empty.
        return buffer.copyOf(fill)
    }

    /** Median of the pixels (sorted-middle element). */
    fun median(values: FloatArray): Double {
        val sorted = values.copyOf()
        sorted.sort()
        // An even count takes the upper middle without averaging, so [1, 2, 3, 4] gives 3.
        return if (sorted.isEmpty()) 0.0 else sorted[sorted.size / 2].toDouble()
    }

    /** 1-D Gaussian kernel of σ, radius = ceil(3σ), normalized to sum 1. */
    private fun gaussianKernel(sigma: Double): FloatArray {
        // σ = 8 gives radius 24 and 49 taps; σ = 1 gives 7 taps.
        val radius = ceil(3 * sigma).toInt()
        val size = 2 * radius + 1
        val kernel = FloatArray(size)
        for (i in 0 until size) {
            val d = (i - radius).toDouble()
            kernel[i] = exp(-(d * d) / (2.0 * sigma * sigma)).toFloat()
        }
        val sum = kernel.sum()
        // Normalised to sum 1, so a flat region keeps its level after blurring.
        for (i in kernel.indices) kernel[i] = kernel[i] / sum
        return kernel
    }

    /** Separable Gaussian blur (clamped edges). */
    fun gaussianBlur(image: SnapImage, sigma: Double): SnapImage {
        val kernel = gaussianKernel(sigma)
        val radius = kernel.size / 2
        val tmp = SnapImage(image.width, image.height)
        forEachParallel(image.height) { y -> convolveRow(image, radius, kernel, tmp, y) }
        val out = SnapImage(image.width, image.height)
        // Reads tmp, which is complete because the horizontal pass has finished.
        forEachParallel(image.height) { y -> convolveColumn(image, radius, kernel, tmp, out, y) }
        return out
    }

    /** Convolve [image]'s row [y] with [kernel] into [out] (horizontal pass). */
    private fun convolveRow(image: SnapImage, radius: Int, kernel: FloatArray, out: SnapImage, y: Int) {
        val row = y * image.width
        for (x in 0 until image.width) {
            var s = 0f
            for (k in -radius..radius) {
                // Edge pixels are replicated past the border.
                val xx = (x + k).coerceIn(0, image.width - 1)
                s += kernel[k + radius] * image.pixels[row + xx]
            }
            out.pixels[row + x] = s
        }
    }

    /** Convolve [src] vertically with [kernel] into [out]'s row [y] (vertical pass). */
    private fun convolveColumn(image: SnapImage, radius: Int, kernel: FloatArray, src: SnapImage, out: SnapImage, y: Int) {
        for (x in 0 until image.width) {
            var s = 0f
            for (k in -radius..radius) {
                val yy = (y + k).coerceIn(0, image.height - 1)
                s += kernel[k + radius] * src.pixels[yy * image.width + x]
            }
            out.pixels[y * image.width + x] = s
        }
    }

    /**
     * Sliding min (isMax = false) or max (true) filter over a (2r+1)² window, separable
     * (horizontal pass then vertical).
     */
    fun slidingExtremum(image: SnapImage, radius: Int, isMax: Boolean): SnapImage {
        val tmp = SnapImage(image.width, image.height)
        forEachParallel(image.height) { y -> extremumRow(image, radius, isMax, tmp, y) }
        val out = SnapImage(image.width, image.height)
        forEachParallel(image.height) { y -> extremumColumn(image, tmp, radius, isMax, out, y) }
        return out
    }

    /** Horizontal pass of [slidingExtremum], row [y]. */
    private fun extremumRow(image: SnapImage, radius: Int, isMax: Boolean, out: SnapImage, y: Int) {
        val row = y * image.width
        for (x in 0 until image.width) {
            var best = image.pixels[row + x]
            // At the borders the window is cut short instead of padded, so edges only compare real
            // pixels.
            for (k in max(0, x - radius)..min(image.width - 1, x + radius)) {
                val v = image.pixels[row + k]
                if (if (isMax) v > best else v < best) best = v
            }
            out.pixels[row + x] = best
        }
    }

    /** Vertical pass of [slidingExtremum] into [out]'s row [y]. */
    private fun extremumColumn(image: SnapImage, src: SnapImage, radius: Int, isMax: Boolean, out: SnapImage, y: Int) {
        for (x in 0 until image.width) {
            var best = src.pixels[y * image.width + x]
            for (k in max(0, y - radius)..min(image.height - 1, y + radius)) {
                val v = src.pixels[k * image.width + x]
                if (if (isMax) v > best else v < best) best = v
            }
            out.pixels[y * image.width + x] = best
        }
    }

    /**
     * Gaussian-elimination solve of a dense linear system, or null when near-singular
     * (pivot < 1e-300).
     */
    fun solveLinear(coefficients: Array<DoubleArray>, rhs: DoubleArray): DoubleArray? {
        val n = rhs.size
        val m = Array(n) { i ->
            DoubleArray(n + 1).also { row ->
                for (j in 0 until n) row[j] = coefficients[i][j]
                row[n] = rhs[i]
            }
        }
        for (col in 0 until n) {
            // partial pivot
            var pivot = col
            for (r in col + 1 until n) if (abs(m[r][col]) > abs(m[pivot][col])) pivot = r
            // Returns null on a near-zero pivot instead of dividing by it.
            if (abs(m[pivot][col]) < 1e-300) return null
            val temp = m[pivot]; m[pivot] = m[col]; m[col] = temp
            // Eliminates above and below the pivot (Gauss-Jordan), so the final matrix is diagonal
            // and each unknown is one division.
            for (r in 0 until n) {
                if (r == col) continue
                val factor = m[r][col] / m[col][col]
                for (j in col..n) m[r][j] -= factor * m[col][j]
            }
        }
        return DoubleArray(n) { i -> m[i][n] / m[i][i] }
    }

    /**
     * Fit a 4-parameter similarity transform (rotation, uniform scale, translation) mapping [src]
     * pixels onto [dst] pixels by least squares, solved as 4 normal equations. The
     * rotation/translation is expressed about ([centerX], [centerY]).
     */
    fun fitTransform(
        src: List<DoubleArray>,
        dst: List<DoubleArray>,
        centerX: Double,
        centerY: Double,
    ): Similarity? {
        // Linear model: dx' = a·x − b·y + tx and dy' = b·x + a·y + ty, about the centre.
        val normal = Array(4) { DoubleArray(4) } // 4 unknowns ai, bi, tx, ty
        val rhs = DoubleArray(4)
        // dst is indexed by src's indices, so it must pair point for point and be at least as
        // long.
        for (i in src.indices) {
            val x = src[i][0] - centerX
            val y = src[i][1] - centerY
            // rows: [x, -y, 1, 0] for dx ; [y, x, 0, 1] for dy
            val rowsTargets = listOf(doubleArrayOf(x, -y, 1.0, 0.0) to (dst[i][0] - centerX),
                doubleArrayOf(y, x, 0.0, 1.0) to (dst[i][1] - centerY))
            for ((row, target) in rowsTargets) {
                for (r in 0 until 4) {
                    // Accumulates AᵀA and Aᵀb for the two equations each pair contributes.
                    for (c in 0 until 4) normal[r][c] += row[r] * row[c]
                    rhs[r] += row[r] * target
                }
            }
        }
        val coeff = solveLinear(normal, rhs) ?: return null
        return Similarity(centerX, centerY, coeff[0], coeff[1], coeff[2], coeff[3])
    }
}
