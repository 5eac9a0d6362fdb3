package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.SkyPosition
import kotlinx.serialization.Serializable
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A gnomonic (TAN) projection between the pixels of a [width] x [height] image and RA/Dec: the
 * reference pixel ([crpix1], [crpix2], one-based FITS pixels) sits at the reference point
 * ([crval1], [crval2], degrees), and the CD matrix turns pixel offsets into degrees on the
 * tangent plane.
 */
@Serializable
data class TanWcs(
    val crval1: Double,
    val crval2: Double,
    val crpix1: Double,
    val crpix2: Double,
    val cd11: Double,
    val cd12: Double,
    val cd21: Double,
    val cd22: Double,
    val width: Int,
    val height: Int,
) {
    init {
        rejectionReason(crval1, crval2, crpix1, crpix2, cd11, cd12, cd21, cd22, width, height)
            ?.let { throw IllegalArgumentException(it) }
    }

    /** The determinant of the CD matrix; negative for a mirrored image. */
    val determinant: Double get() = cd11 * cd22 - cd12 * cd21

    /** The mean pixel scale in arcseconds per pixel. */
    val scaleArcsecPerPx: Double get() = sqrt(kotlin.math.abs(determinant)) * 3600.0

    /** The sky position of one-based pixel ([x], [y]), or null where the plane has none. */
    fun pixelToSky(x: Double, y: Double): SkyPosition? {
        val dx = x - crpix1
        val dy = y - crpix2
        val xi = Math.toRadians(cd11 * dx + cd12 * dy)
        val eta = Math.toRadians(cd21 * dx + cd22 * dy)
        val dec0 = Math.toRadians(crval2)
        val den = cos(dec0) - eta * sin(dec0)
        val ra = Math.toRadians(crval1) + atan2(xi, den)
        val dec = atan(cos(ra - Math.toRadians(crval1)) * (sin(dec0) + eta * cos(dec0)) / den)
        if (!ra.isFinite() || !dec.isFinite()) return null
        return SkyPosition(Math.toDegrees(ra).mod(360.0), Math.toDegrees(dec))
    }

    /** The one-based pixel (x to y) of ([raDeg], [decDeg]), or null on the far hemisphere. */
    fun skyToPixel(raDeg: Double, decDeg: Double): Pair<Double, Double>? {
        val ra = Math.toRadians(raDeg - crval1)
        val dec = Math.toRadians(decDeg)
        val dec0 = Math.toRadians(crval2)
        val cosC = sin(dec0) * sin(dec) + cos(dec0) * cos(dec) * cos(ra)
        if (cosC <= 0.0) return null
        val xi = Math.toDegrees(cos(dec) * sin(ra) / cosC)
        val eta = Math.toDegrees((cos(dec0) * sin(dec) - sin(dec0) * cos(dec) * cos(ra)) / cosC)
        val det = determinant
        val dx = (cd22 * xi - cd12 * eta) / det
        val dy = (-cd21 * xi + cd11 * eta) / det
        return Pair(crpix1 + dx, crpix2 + dy)
    }

    /** The same projection with the rows counted from the other edge. */
    fun flipRowAxis(): TanWcs =
        copy(crpix2 = height + 1 - crpix2, cd12 = -cd12, cd22 = -cd22)

    /** The same sky on a [newWidth] x [newHeight] grid over the same image. */
    fun rescaled(newWidth: Int, newHeight: Int): TanWcs {
        val sx = width.toDouble() / newWidth
        val sy = height.toDouble() / newHeight
        return TanWcs(
            crval1, crval2,
            (crpix1 - 0.5) / sx + 0.5, (crpix2 - 0.5) / sy + 0.5,
            cd11 * sx, cd12 * sy, cd21 * sx, cd22 * sy,
            newWidth, newHeight)
    }

    /**
     * The sky of tile ([column], [row]) of pyramid [level], whose pixels each span 2^[level] pixels of this image,
     * [tileSize] pixels a side and clipped at the image's edge.
     */
    fun tileWcs(level: Int, column: Int, row: Int, tileSize: Int): TanWcs {
        val step = (1 shl level).toDouble()
        val x0 = column * tileSize * step
        val y0 = row * tileSize * step
        return TanWcs(
            crval1, crval2,
            (crpix1 - 0.5 - x0) / step + 0.5, (crpix2 - 0.5 - y0) / step + 0.5,
            cd11 * step, cd12 * step, cd21 * step, cd22 * step,
            minOf(tileSize, kotlin.math.ceil((width - x0) / step).toInt()),
            minOf(tileSize, kotlin.math.ceil((height - y0) / step).toInt()))
    }

    companion object {
        /** Whether the CD matrix can't be inverted. */
        fun isCdSingular(cd11: Double, cd12: Double, cd21: Double, cd22: Double): Boolean {
            val det = cd11 * cd22 - cd12 * cd21
            return det == 0.0 || !det.isFinite() ||
                kotlin.math.abs(det) < 1e-12 * hypot(hypot(cd11, cd12), hypot(cd21, cd22)).let { it * it }
        }

        /** Why these values make no projection, or null when they do. */
        fun rejectionReason(
            crval1: Double, crval2: Double, crpix1: Double, crpix2: Double,
            cd11: Double, cd12: Double, cd21: Double, cd22: Double,
            width: Int, height: Int,
        ): String? = when {
            listOf(crval1, crval2, crpix1, crpix2, cd11, cd12, cd21, cd22).any { !it.isFinite() } ->
                "The WCS has a value that is not a finite number"
            crval2 !in -90.0..90.0 -> "CRVAL2 $crval2 is outside -90..90"
            width <= 0 || height <= 0 -> "The image size ${width}x$height is not positive"
            isCdSingular(cd11, cd12, cd21, cd22) -> "The CD matrix is singular"
            else -> null
        }
    }
}
