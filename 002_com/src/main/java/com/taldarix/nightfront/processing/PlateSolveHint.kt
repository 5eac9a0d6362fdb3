package com.taldarix.nightfront.processing

/**
 * Optional plate-solve seed: sky centre and image scale. [fromTargets] picks the target whose
 * normalized name matches the filter (or the only target), keeps its centre only when both
 * coordinates are finite and in range, and derives the scale from a finite positive per-pixel
 * value times a positive binning (else 1). Malformed input degrades to no hint.
 */
data class PlateSolveHint(val raDeg: Double?, val decDeg: Double?, val arcsecPerPixel: Double?) {
    companion object {
        fun fromTargets(
            filterName: String?,
            binning: Int?,
            targetsNearCenter: List<TargetCenter>,
            pixelSizeUm: Double?,
        ): PlateSolveHint? {
            // A null filter never matches, so selection falls through to the only target; with
            // several targets and no match there is no centre.
            val match = targetsNearCenter.firstOrNull {
                filterName != null && FrameNameFormatter.normalizeFilter(it.displayName) == filterName
            } ?: targetsNearCenter.singleOrNull()
            val ra = match?.raDeg?.takeIf { it.isFinite() && it in 0.0..360.0 }
            val dec = match?.decDeg?.takeIf { it.isFinite() && it in -90.0..90.0 }
            // The centre is kept only as a pair: one valid coordinate alone is dropped.
            val hasCenter = ra != null && dec != null
            // Binning that is null or not positive counts as 1. For example, 3.76 with binning 2
            // gives 7.52.
            val scale = pixelSizeUm?.takeIf { it.isFinite() && it > 0.0 }?.times(binning?.takeIf { it > 0 } ?: 1)
            // Null only when neither a centre nor a scale survived.
            return if (!hasCenter && scale == null) null else PlateSolveHint(
                raDeg = if (hasCenter) ra else null,
                decDeg = if (hasCenter) dec else null,
                arcsecPerPixel = scale,
            )
        }
    }

    /** One target's display name and catalogue centre. */
    data class TargetCenter(val displayName: String, val raDeg: Double?, val decDeg: Double?)
}
