package com.taldarix.nightfront.skymap

/**
 * The result of one hand-snap lookup.
 */
sealed interface SnapOutcome {
    /**
     * A match was found for this frame; both star counts default to null when not given.
     */
    data class Snapped(
        val pose: PlacementPose,
        val wcs: TanWcs,
        val method: String,
        val score: Double,
        val turnDeg: Int,
        /** Matched star pairs; may be null. */
        val matchedStars: Int? = null,
        /** Stars the detector returned; may be null. */
        val detectedStars: Int? = null,
    ) : SnapOutcome

    /** No match was found for this frame. */
    data class NoMatch(
        val detectedStars: Int,
        /** The fraction of detected stars that matched in the best attempt, if measured. */
        val bestStarFraction: Double?,
        /** The best attempt's rho, if measured. */
        val bestRho: Double?,
        val surveyMissing: Boolean,
        val offline: Boolean,
        /** null when nothing is reported as not loaded. */
        val tilesNotLoaded: TilesNotLoaded? = null,
    ) : SnapOutcome

    /** No reference was available to match against. */
    data class NoReference(
        val offline: Boolean,
        /** null when nothing is reported as not loaded. */
        val tilesNotLoaded: TilesNotLoaded? = null,
    ) : SnapOutcome

    /** The image could not be read. */
    data class Unreadable(val detail: String) : SnapOutcome

    /**
     * The caller stopped the lookup; this stays apart from NoMatch, so a stop is never reported as
     * a failed match.
     */
    data object Cancelled : SnapOutcome
}
