package com.taldarix.nightfront.skymap

import java.nio.file.Path

/**
 * Plain-old-data "what metadata sits next to this image?" result: whether the file carries a WCS
 * solution, plus its pointing, optics and capture date where known.
 */
data class SiblingHints(
    val path: Path,
    val hasOwnWcs: Boolean,
    /** Right ascension in decimal degrees. `null` if unknown. */
    val ra: Double? = null,
    /** Declination in decimal degrees. `null` if unknown. */
    val dec: Double? = null,
    /** Focal length in millimetres, or `null`. */
    val focalLengthMm: Double? = null,
    /** Camera sensor pixel size in micrometres, or `null`. */
    val pixelSizeUm: Double? = null,
    /** Binning factor, or `null`. */
    val binning: Int? = null,
    /** Capture date-time string, or `null`. */
    val dateObs: String? = null,
    /** Measured WCS scale in arcsec/px, for the fallback when optics headers are missing. */
    val solvedScaleArcsecPerPx: Double? = null,
) {
    /**
     * Effective arcsec/pixel for downstream consumers. Prefers the optics-derived value
     * (via [FrameMetadataParser.scaleFromOptics]) and falls back to the measured WCS scale when
     * that gives none.
     */
    fun resolveScaleArcsecPerPx(): Double? {
        // The binning and target-scale arguments are fixed here rather than taken from this
        // object's fields.
        val optics = FrameMetadataParser.scaleFromOptics(
            focalLengthMm = focalLengthMm,
            pixelSizeUm = pixelSizeUm,
            binning = 1,
            drizzle = 1.0,
        )
        // A non-null optics result wins even when a measured WCS scale is also present.
        if (optics != null) return optics
        // Null when both the optics headers and the WCS scale are missing.
        return solvedScaleArcsecPerPx
    }
}
