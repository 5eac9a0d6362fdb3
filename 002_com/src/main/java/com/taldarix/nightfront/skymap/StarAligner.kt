/*
 * Finds stars in an image and computes a similarity transform that maps one frame's star list onto
 * a reference list. findStars builds a background from per-tile medians and interpolates it
 * bilinearly. It blurs the residual, thresholds it at the median plus five robust noise units, and
 * returns flux-weighted centroids of local maxima, brightest first. alignFrames first votes over a
 * grid of rotation and scale hypotheses for a translation, using SpatialGrid to find reference
 * stars near each transformed frame star. It then refines the winner by nearest-neighbour matching
 * at radii 5, 3, 2 and 1.5 px, refitting with outlier rejection on each pass, and returns null
 * when too few stars or pairs remain or a fit fails.
 */
package com.taldarix.nightfront.skymap

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Star-based frame alignment.
 *
 * Background-subtract + 5-sigma local-max star detection, rotation/scale
 * hypothesis voting on the brightest stars, then nearest-neighbour matching
 * with shrinking radii and an iterative 3-sigma transform fit.
 */
internal object StarAligner {

    /**
     * Position is a sub-pixel centroid in image pixels; flux is the sum of positive
     * background-subtracted values in the 5x5 window around the peak.
     */
    class DetectedStar(val x: Double, val y: Double, val flux: Double)

    /** Background subtraction (32px grid, bilinear) + 5-sigma local-maxima detection. */
    fun findStars(image: SnapImage, maxStars: Int): List<DetectedStar> {
        val w = image.width; val h = image.height
        val bsize = 32
        /**
         * Ceiling division, so a partial edge tile still gets a grid cell; for example, width 100
         * gives 4 columns, the last one 4 px wide.
         */
        val gw = (w + bsize - 1) / bsize
        val gh = (h + bsize - 1) / bsize
        val grid = FloatArray(gw * gh)
        /**
         * Each task fills one row of grid cells with its own tile buffer, so parallel rows never
         * write the same entry.
         */
        ImageFilters.forEachParallel(gh) { j ->
            val tile = FloatArray(bsize * bsize)
            for (i in 0 until gw) {
                var k = 0
                for (y in j * bsize until minOf(h, j * bsize + bsize)) {
                    for (x in i * bsize until minOf(w, i * bsize + bsize)) {
                        tile[k++] = image.pixelAt(x, y)
                    }
                }
                // Edge tiles hold fewer than bsize*bsize pixels, so only the k values actually
                // filled go into the median.
                val tileVals = tile.copyOf(k)
                grid[j * gw + i] = ImageFilters.median(tileVals).toFloat()
            }
        }
        // background surface per-pixel (bilinear from grid), subtracted from the image
        val residual = SnapImage(w, h)
        ImageFilters.forEachParallel(h) { y ->
            val gy = ((y + 0.5) / bsize - 0.5).coerceIn(0.0, gh - 1.0)
            // Capping at gh-2 keeps g0y+1 a real row; when gh is 1, s() clamps the index instead.
            val g0y = min(gy.toInt(), max(0, gh - 2))
            val fy = (gy - g0y).toFloat().coerceIn(0f, 1f)
            for (x in 0 until w) {
                val gx = ((x + 0.5) / bsize - 0.5).coerceIn(0.0, gw - 1.0)
                val g0x = min(gx.toInt(), max(0, gw - 2))
                val fx = (gx - g0x).toFloat().coerceIn(0f, 1f)
                fun s(ix: Int, iy: Int): Float =
                    grid[min(iy, gh - 1) * gw + min(ix, gw - 1)]
                val bg = ((s(g0x, g0y) * (1 - fx) + s(g0x + 1, g0y) * fx) * (1 - fy) +
                          (s(g0x, g0y + 1) * (1 - fx) + s(g0x + 1, g0y + 1) * fx) * fy).toFloat()
                residual.pixels[y * w + x] = image.pixelAt(x, y) - bg
            }
        }
        val smooth = ImageFilters.gaussianBlur(residual, 1.0)
        /**
         * The median and the median absolute deviation below are taken over the values returned
         * here, not over every pixel.
         */
        val mad = ImageFilters.subsampleValid(smooth.pixels)
        val med = ImageFilters.median(mad)
        val madDev = ImageFilters.median(mad.map { abs(it - med).toFloat() }.toFloatArray())
        val noise = 1.4826 * madDev
        /**
         * A pixel must exceed the median by five noise units, the noise being the MAD scaled by
         * 1.4826.
         */
        val thresh = med + 5 * noise
        val found = ArrayList<DetectedStar>()
        /**
         * The 4-pixel margin keeps the ±2 neighbour and centroid windows inside the image.
         */
        for (y in 4 until h - 4) {
            for (x in 4 until w - 4) {
                val p = smooth.pixelAt(x, y)
                if (p <= thresh) continue
                var isMax = true
                outer@ for (ddy in -2..2) for (ddx in -2..2) {
                    if (ddx == 0 && ddy == 0) continue
                    val ov = smooth.pixelAt(x + ddx, y + ddy)
                    // Equal neighbours above, or to the left on the same row, win the tie, so a
                    // flat plateau yields one star rather than one per pixel.
                    if (ov > p || (ov == p && (ddy < 0 || (ddy == 0 && ddx < 0)))) {
                        isMax = false; break@outer
                    }
                }
                if (!isMax) continue
                var flux = 0.0; var mx = 0.0; var my = 0.0
                for (ddy in -2..2) for (ddx in -2..2) {
                    val v = maxOf(0f, residual.pixelAt(x + ddx, y + ddy)).toDouble()
                    flux += v; mx += v * ddx; my += v * ddy
                }
                if (flux <= 0) continue
                // Flux-weighted centroid: with 3 at the peak and 1 one pixel right, flux is 4 and
                // mx is 1, so x is shifted by 0.25.
                found.add(DetectedStar(x + mx / flux, y + my / flux, flux))
            }
        }
        found.sortByDescending { it.flux }
        return found.take(maxStars)
    }

    /** SpatialGrid range search helper. */
    class SpatialGrid(private val pts: List<DoubleArray>, private val cell: Double) {
        /**
         * Maps a packed cell key to the indices of the points in that cell.
         */
        private val grid = HashMap<Long, MutableList<Int>>()
        init {
            for ((i, p) in pts.withIndex()) {
                val key = cellKey(floor(p[0] / cell).toInt(), floor(p[1] / cell).toInt())
                grid.getOrPut(key) { ArrayList() }.add(i)
            }
        }
        private fun cellKey(cx: Int, cy: Int): Long =
            (cx.toLong() shl 32) xor (cy.toLong() and 0xffffffffL)
        /**
         * Visits every cell overlapping the bounding square of the circle, then calls fn only for
         * points whose exact distance is at most radius.
         */
        fun forEachWithin(cx: Double, cy: Double, radius: Double, fn: (Int) -> Unit) {
            val minCx = floor((cx - radius) / cell).toInt()
            val maxCx = floor((cx + radius) / cell).toInt()
            val minCy = floor((cy - radius) / cell).toInt()
            val maxCy = floor((cy + radius) / cell).toInt()
            for (ccx in minCx..maxCx) for (ccy in minCy..maxCy) {
                grid[cellKey(ccx, ccy)]?.forEach { i ->
                    val p = pts[i]
                    if (hypot(p[0] - cx, p[1] - cy) <= radius) fn(i)
                }
            }
        }
    }

    /** Rotation/scale hypothesis accumulation, then iterative 3-sigma transform fit. */
    fun alignFrames(refStars: List<DoubleArray>, frameStars: List<DoubleArray>,
                    centerX: Double, centerY: Double,
                    angleRangeDeg: Double, angleStepDeg: Double, scaleRange: Double,
                    scaleStep: Double, matchRadius: Double,
                    refCount: Int = 300, frameCount: Int = 600): AlignmentResult? {
        // Fewer than 4 stars on either side cannot support a fit, so no result is produced.
        if (refStars.size < 4 || frameStars.size < 4) return null
        // Only the leading entries are used for voting, so the callers' ordering decides which
        // stars take part.
        val ref = refStars.take(refCount)
        val frm = frameStars.take(frameCount)
        val buckets = SpatialGrid(ref, matchRadius)
        // Translation votes use 2-px bins spanning ±matchRadius; for example, matchRadius 10 gives
        // an 11x11 grid.
        val gb = (matchRadius * 2.0 / 2.0).toInt() + 1

        val hypotheses = ArrayList<DoubleArray>()
        run {
            var ang = -angleRangeDeg
            while (ang <= angleRangeDeg + 1e-9) {
                var zoom = 1 - scaleRange
                while (zoom <= 1 + scaleRange + 1e-9) {
                    hypotheses.add(doubleArrayOf(ang, zoom))
                    zoom += scaleStep
                }
                ang += angleStepDeg
            }
        }

        // votes on the translation offsets of matched stars; returns [votes, cos, sin, dx, dy]
        fun searchRotation(ang: Double, zoom: Double): DoubleArray {
            val cosA = zoom * cos(Math.toRadians(ang))
            val sinA = zoom * sin(Math.toRadians(ang))
            val buckets2 = IntArray(gb * gb)
            for (f in frm) {
                // Rotates and scales the frame star about the centre; zoom is already folded into
                // cosA and sinA.
                val fx = centerX + cosA * (f[0] - centerX) - sinA * (f[1] - centerY)
                val fy = centerY + sinA * (f[0] - centerX) + cosA * (f[1] - centerY)
                buckets.forEachWithin(fx, fy, matchRadius) { idx ->
                    val col = ((ref[idx][0] - fx + matchRadius) / 2.0).toInt()
                    val row = ((ref[idx][1] - fy + matchRadius) / 2.0).toInt()
                    if (col in 0 until gb && row in 0 until gb) buckets2[row * gb + col]++
                }
            }
            var bv = 0; var bx = 0; var by = 0
            // Scores 3x3 windows and skips the border bins; when gb is below 3 no window is
            // scanned and the votes stay 0.
            for (yy in 1 until gb - 1) for (xx in 1 until gb - 1) {
                var v = 0
                for (dy in -1..1) for (dx in -1..1) v += buckets2[(yy + dy) * gb + xx + dx]
                if (v > bv) { bv = v; bx = xx; by = yy }
            }
            return doubleArrayOf(bv.toDouble(), cosA, sinA,
                (bx + 0.5) * 2.0 - matchRadius, (by + 0.5) * 2.0 - matchRadius)
        }

        // evaluate all rotation/scale hypotheses in parallel
        val best = hypotheses.parallelStream()
            .map { searchRotation(it[0], it[1]) }
            .toList()
            .maxByOrNull { it[0] } ?: throw NoSuchElementException()
        // The winning hypothesis's rotation-scale terms and peak-bin offset seed the transform
        // refined below.
        var transform = Similarity(centerX, centerY, best[1], best[2], best[3], best[4])

        var matchCount = 0
        var rms = Double.NaN

        // match with shrinking radii, keeping the closest frame star per reference star
        val bodyKeepSigmas = doubleArrayOf(5.0, 3.0, 2.0, 1.5)
        // Covers all reference stars, not only the first refCount, with 8-px cells for the
        // refinement radii.
        val bucketsB = SpatialGrid(refStars, 8.0)
        // Each pass matches through the transform fitted by the previous pass, with a smaller
        // radius each time.
        for (sigma in bodyKeepSigmas) {
            var pairA: MutableList<DoubleArray> = ArrayList()
            var pairB: MutableList<DoubleArray> = ArrayList()
            val bestDist = HashMap<Int, Double>()
            val bestFrm = HashMap<Int, Int>()
            for ((j, f) in frameStars.withIndex()) {
                val p = transform.transformPoint(f[0], f[1])
                var bestB = -1
                // Because the comparison is strict, a star exactly at distance sigma is never
                // chosen.
                var bDist = sigma
                bucketsB.forEachWithin(p[0], p[1], sigma) { idx ->
                    val dist = hypot(refStars[idx][0] - p[0], refStars[idx][1] - p[1])
                    if (dist < bDist) { bDist = dist; bestB = idx }
                }
                if (bestB >= 0) {
                    // Keeps only the closest frame star per reference star, so no reference star
                    // is paired twice.
                    val prev = bestDist[bestB]
                    if (prev == null || bDist < prev) {
                        bestDist[bestB] = bDist
                        bestFrm[bestB] = j
                    }
                }
            }
            for ((iRef, jFrm) in bestFrm) {
                pairA.add(frameStars[jFrm])
                pairB.add(refStars[iRef])
            }
            // Any pass with fewer than 4 pairs aborts the whole alignment.
            if (pairA.size < 4) return null
            // up to two passes of 3-sigma outlier rejection
            for (rep in 0 until 2) {
                val t = ImageFilters.fitTransform(pairA, pairB, centerX, centerY) ?: return null
                val dists = pairA.indices.map { idx ->
                    val p = t.transformPoint(pairA[idx][0], pairA[idx][1])
                    hypot(p[0] - pairB[idx][0], p[1] - pairB[idx][1])
                }
                val rmsR = sqrt(dists.sumOf { it * it } / dists.size)
                // Residual cutoff is 3×RMS with a floor of 0.3 px; for example, RMS 0.5 gives a
                // cutoff of 1.5.
                val keep = dists.indices.filter { dists[it] <= maxOf(3 * rmsR, 0.3) }
                // Stops when nothing is rejected, or when rejection would leave fewer than 4
                // pairs; in that case the previous set is kept.
                if (keep.size == pairA.size || keep.size < 4) break
                pairA = keep.map { pairA[it] }.toMutableList()
                pairB = keep.map { pairB[it] }.toMutableList()
            }
            transform = ImageFilters.fitTransform(pairA, pairB, centerX, centerY) ?: return null
            matchCount = pairA.size
            var sumSq = 0.0
            for (idx in pairA.indices) {
                val p = transform.transformPoint(pairA[idx][0], pairA[idx][1])
                val dx = p[0] - pairB[idx][0]
                val dy = p[1] - pairB[idx][1]
                sumSq += dx * dx + dy * dy
            }
            // RMS residual of the final fit over the surviving pairs of this pass.
            rms = sqrt(sumSq / matchCount)
        }
        // The vote count comes from the peak of the rotation search, not from the later matching
        // passes.
        return AlignmentResult(transform, matchCount, rms, best[0].toInt())
    }

    /**
     * rms and votes are private, so callers read only transform and matchCount.
     */
    class AlignmentResult(
        val transform: Similarity,
        val matchCount: Int,
        @Suppress("unused") private val rms: Double,
        @Suppress("unused") private val votes: Int
    )
}
