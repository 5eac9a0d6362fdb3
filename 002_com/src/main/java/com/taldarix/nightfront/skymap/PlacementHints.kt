package com.taldarix.nightfront.skymap

/**
 * What the caller already knows, to steer the solve; all optional, omittable per field.
 */
data class PlacementHints(
    val raDeg: Double? = null,
    val decDeg: Double? = null,
    val scaleArcsecPerPx: Double? = null,
) {
    /**
     * A copy with any out-of-range or non-finite field dropped. RA and Dec are kept or dropped
     * together; the scale must be finite and positive.
     */
    fun validated(): PlacementHints {
        // RA is kept at any finite value and not wrapped here; only Dec is range-checked.
        val ra = raDeg
        val dec = decDeg
        // A missing, non-finite or out-of-range value in either coordinate drops both, so a lone
        // RA or Dec never survives.
        val haveSky = ra != null && dec != null &&
            ra.isFinite() && dec.isFinite() && dec >= -90.0 && dec <= 90.0
        // Zero, negative, NaN or infinite scales become null.
        val scale = scaleArcsecPerPx?.takeIf { it.isFinite() && it > 0.0 }
        return PlacementHints(
            raDeg = if (haveSky) ra else null,
            decDeg = if (haveSky) dec else null,
            scaleArcsecPerPx = scale,
        )
    }

    companion object {
        /** The hints recorded on [entry]. */
        fun fromEntry(entry: GalleryEntry) =
            PlacementHints(entry.hintRaDeg, entry.hintDecDeg, entry.hintScaleArcsecPerPx)
    }
}
