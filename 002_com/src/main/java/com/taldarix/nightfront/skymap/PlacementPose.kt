package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CoordinateMath
import com.taldarix.nightfront.model.SkyPosition
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin

/**
 * A sky pose: where the image is centered, how large a pixel is, which way is up, and whether the
 * image is mirrored.
 *
 * It renders the projection for a given image size ([toTanWcs]) and reads a pose back out of an
 * existing projection ([fromWcs]).
 */
data class PlacementPose(
    /** Right ascension of the image center, in degrees. */
    val raDeg: Double,
    /** Declination of the image center, in degrees. */
    val decDeg: Double,
    /** Position angle of "up", in degrees. */
    val paDeg: Double,
    /** Arcseconds per pixel. */
    val scaleArcsecPerPx: Double,
    /** `true` when the image is mirrored. */
    val mirrored: Boolean = false,
) {
    /** Moves the center to [position], keeping the scale, the orientation and the mirroring. */
    fun withRaDec(position: SkyPosition): PlacementPose = copy(raDeg = position.raDeg, decDeg = position.decDeg)

    /**
     * The projection this pose describes for an image of [width] x [height] pixels, or `null` when
     * the pose is out of range or [TanWcs] rejects the parameters.
     */
    fun toTanWcs(width: Int, height: Int): TanWcs? {
        // A non-finite or non-positive scale or angle, or Dec outside [-90, 90], yields null
        // before any projection is built.
        val valid = scaleArcsecPerPx > 0.0 && scaleArcsecPerPx.isFinite() && paDeg.isFinite() &&
            raDeg.isFinite() && decDeg.isFinite() && decDeg in -90.0..90.0
        if (!valid) return null
        // Arcseconds to degrees per pixel; 1.8 arcsec/px gives 0.0005.
        val s = scaleArcsecPerPx / 3600.0
        val th = Math.toRadians(paDeg)
        val east = s * cos(th)
        val north = s * sin(th)
        // CD matrix for the pose; mirroring flips its handedness.
        val cd = if (mirrored) {
            // Determinant is -east² - north² = -s², negative, which is what fromWcs reads back as
            // mirrored.
            doubleArrayOf(east, -north, -north, -east)
        } else {
            // Determinant is east² + north² = s², positive, so this reads back as not mirrored.
            doubleArrayOf(-east, -north, north, -east)
        }
        // Reference pixel at the 1-based image center; a width of 4000 gives 2000.5.
        val crpix1 = (width + 1) / 2.0
        val crpix2 = (height + 1) / 2.0
        // Double.rem keeps the dividend's sign; shift a negative remainder into [0, 360).
        val rem = raDeg % 360.0
        // -30 gives 330, 370 gives 10; -0.0 is left as is.
        val ra = if (rem != 0.0 && rem.sign != 360.0.sign) rem + 360.0 else rem
        // A non-null reason means TanWcs rejects these parameters.
        val reason = TanWcs.rejectionReason(
            crval1 = ra, crval2 = decDeg,
            crpix1 = crpix1, crpix2 = crpix2,
            cd11 = cd[0], cd12 = cd[1], cd21 = cd[2], cd22 = cd[3],
            width = width, height = height
        )
        // Rejected parameters yield null instead of reaching the constructor.
        if (reason != null) return null
        return TanWcs(
            crval1 = ra, crval2 = decDeg,
            crpix1 = crpix1, crpix2 = crpix2,
            cd11 = cd[0], cd12 = cd[1], cd21 = cd[2], cd22 = cd[3],
            width = width, height = height
        )
    }

    companion object {
        /**
         * The position angle from [from] to [to], in degrees.
         */
        fun positionAngle(from: SkyPosition, to: SkyPosition): Double =
            CoordinateMath.positionAngle(from.raDeg, from.decDeg, to.raDeg, to.decDeg)

        /**
         * Reads the pose out of an existing projection, measured at its center, or `null` when the
         * center or the pixel above it has no sky position.
         */
        fun fromWcs(wcs: TanWcs): PlacementPose? {
            // Same center formula as toTanWcs, so a pose read back is measured at the reference
            // pixel it was built on.
            val pxc = (wcs.width + 1) / 2.0
            val pyc = (wcs.height + 1) / 2.0
            val center = wcs.pixelToSky(pxc, pyc) ?: return null
            // One pixel above the center gives the direction of "up".
            val above = wcs.pixelToSky(pxc, pyc - 1.0) ?: return null
            val paDeg = positionAngle(center, above)
            return PlacementPose(
                center.raDeg,
                center.decDeg,
                paDeg,
                scaleArcsecPerPx = wcs.scaleArcsecPerPx,
                mirrored = wcs.determinant < 0.0
            )
        }
    }
}
