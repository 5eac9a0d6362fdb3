package com.taldarix.nightfront.skymap

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * HEALPix nested-scheme pixel geometry: pixel numbers, in-face coordinates and unit vectors.
 *
 * Base faces 0–3 touch the north pole, 4–7 lie on the equator and 8–11 touch the south pole.
 * A pixel's order-N number interleaves its in-face ix/iy bits below the face offset.
 */
object HealpixGrid {

    /** Ring offset of each base face, used by [faceToVector]. */
    private val faceRing = intArrayOf(2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4)

    /** Azimuth offset of each base face, in units of π/4. */
    private val faceShift = intArrayOf(1, 3, 5, 7, 0, 2, 4, 6, 1, 3, 5, 7)

    /** Sub-pixel offsets sampled along each axis when measuring a pixel's radius. */
    private val sampleOffsets = doubleArrayOf(0.0, 0.5, 1.0)

    /** 12·4^order pixels across the sky. */
    fun pixelCount(order: Int): Long = 12L shl (2 * order)

    /** Nominal pixel size [rad]: the square root of one pixel's solid angle. */
    fun pixelSize(order: Int): Double = sqrt(4.0 * PI / pixelCount(order))

    /** Gathers the even-position bits of [value] into consecutive bits (inverse of [spreadBits]). */
    private fun compactBits(value: Long): Int {
        var result = 0L
        var rest = value
        var i = 0
        while (rest != 0L) {
            if (rest and 1L != 0L) result = result or (1L shl i)
            // Skipping two bits per step keeps only the even positions; the caller shifts by one
            // first to read the odd ones.
            rest = rest ushr 2
            i++
        }
        return result.toInt()
    }

    /** Spread the bits of [value] to even positions (bit i → bit 2i). */
    private fun spreadBits(value: Int): Long {
        var result = 0L
        // 31 bits cover every non-negative Int, and the highest shift, 60, still fits in a Long.
        for (bit in 0 until 31) {
            if ((value ushr bit) and 1 != 0) result = result or (1L shl (2 * bit))
        }
        return result
    }

    /** Order-N pixel number → base face plus in-face integer pixel coordinates. */
    fun toPixelCoords(order: Int, pixel: Long): HpxXyf {
        val faceSize = 1L shl (2 * order)
        val face = (pixel / faceSize).toInt()
        val within = pixel % faceSize
        // Bits of within alternate: ix sits in the even bits, iy in the odd ones. Order 1, pixel
        // 7: face 1, within 3, ix 1, iy 1.
        return HpxXyf(compactBits(within), compactBits(within ushr 1), face)
    }

    /** In-face integer coordinates plus base face → order-N pixel number. */
    fun encodePixel(order: Int, ix: Int, iy: Int, face: Int): Long =
        ((face.toLong() shl (2 * order)) + spreadBits(ix)) + (spreadBits(iy) shl 1)

    /**
     * Face coords [0..1] → unit sphere vector [x, y, z].
     * At the pole (s close to 0) the azimuth is taken as 0.
     */
    fun faceToVector(x: Double, y: Double, face: Int): DoubleArray {
        // t below 1 is the north cap and above 3 the south cap. s is the distance from the pole,
        // and s = 1 meets the equatorial band at |z| = 2/3.
        val t = faceRing[face] - x - y
        val z: Double
        val s: Double
        when {
            t < 1.0 -> { s = t; z = 1.0 - s * s / 3.0 }

            t > 3.0 -> { s = 4.0 - t; z = s * s / 3.0 - 1.0 }

            else -> { s = 1.0; z = 2.0 * (2.0 - t) / 3.0 }
        }
        var phase = faceShift[face] * s + x - y
        if (phase < 0.0) phase += 8.0
        if (phase >= 8.0) phase -= 8.0
        // At the pole s is 0, and dividing by it would give NaN.
        val angle = if (s < 1e-15) 0.0 else PI / 4.0 * phase / s
        val r = sqrt(max(0.0, (1.0 - z) * (1.0 + z)))
        return doubleArrayOf(r * cos(angle), r * sin(angle), z)
    }

    /** Order-N pixel (at subpixel offset [dx, dy] ∈ [0,1]) → unit sphere vector. */
    fun pixelToVector(order: Int, pixel: Long, dx: Double, dy: Double): DoubleArray {
        val t = toPixelCoords(order, pixel)
        val scale = (1 shl order).toDouble()
        return faceToVector((t.ix + dx) / scale, (t.iy + dy) / scale, t.face)
    }

    /** Unit vector → order-N pixel number. */
    fun vectorToPixel(order: Int, v: DoubleArray): Long {
        val nSide = 1 shl order
        val (x, y, z) = doubleArrayOf(v[0], v[1], v[2])
        val za = abs(z)
        var tt = atan2(y, x)
        if (tt < 0.0) tt += 2.0 * PI
        tt /= PI / 2.0
        // Rounding can land exactly on 4.0, which would select a fifth face.
        if (tt >= 4.0) tt -= 4.0

        val face: Int
        val ix: Int
        val iy: Int
        // 2/3 is the |z| where faceToVector's cap and equatorial formulas meet.
        if (za <= 2.0 / 3.0) { // equatorial region
            val lo = nSide * (0.5 + tt)
            val span = nSide * (z * 0.75)
            val low = (lo - span).toLong().toInt()
            val high = (lo + span).toLong().toInt()
            val lowRing = low ushr order
            val highRing = high ushr order
            // Equal ring indexes mean an equatorial face (4–7). Otherwise the point lies in a
            // north face (lower index) or a south face (higher index plus 8).
            face = when {
                lowRing == highRing -> lowRing or 4

                lowRing < highRing -> lowRing

                else -> highRing + 8
            }
            ix = high and (nSide - 1)
            iy = nSide - (low and (nSide - 1)) - 1
        } else { // polar caps
            // Clamped in case the azimuth rounds up to 4.
            val k = min(3, tt.toInt())
            val frac = tt - k
            val sigma = nSide * sqrt(3.0 * (1.0 - za))
            // Near |z| = 2/3, sigma reaches nSide, so clamping keeps the coordinate inside the
            // face.
            val p1 = min((frac * sigma).toInt(), nSide - 1)
            val p2 = min(((1.0 - frac) * sigma).toInt(), nSide - 1)
            if (z >= 0.0) {
                face = k; ix = nSide - p2 - 1; iy = nSide - p1 - 1
            } else {
                face = k + 8; ix = p1; iy = p2
            }
        }
        return encodePixel(order, ix, iy, face)
    }

    /** Great-circle angle between two unit vectors [rad]. */
    fun angularDistance(a: DoubleArray, b: DoubleArray): Double {
        // Clamped because rounding can push the dot product just past ±1, and acos would then
        // return NaN.
        val dot = (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]).coerceIn(-1.0, 1.0)
        return acos(dot)
    }

    /**
     * Angular radius [rad] enclosing a pixel: the largest distance from its center to a 3×3
     * grid of sample points, widened by 10%.
     */
    fun pixelAngularSize(order: Int, pixel: Long): Double {
        val center = pixelToVector(order, pixel, 0.5, 0.5)
        var largest = 0.0
        for (dx in sampleOffsets) for (dy in sampleOffsets) {
            largest = max(largest, angularDistance(center, pixelToVector(order, pixel, dx, dy)))
        }
        // Only corners, edge midpoints and the center are sampled, so the extra 10% covers points
        // between samples.
        return largest * 1.1
    }

    /** Cap pixels touching a pole → that pole's corner in face coordinates; null elsewhere. */
    fun poleCorner(order: Int, pixel: Long): Pair<Double, Double>? {
        val t = toPixelCoords(order, pixel)
        val last = (1 shl order) - 1
        return when {
            // At corner (1,1) of a north face t is 0, so z is 1. At corner (0,0) of a south face t
            // is 4, so z is −1.
            t.face < 4 && t.ix == last && t.iy == last -> 1.0 to 1.0

            t.face >= 8 && t.ix == 0 && t.iy == 0 -> 0.0 to 0.0

            else -> null
        }
    }
}
