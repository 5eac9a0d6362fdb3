package com.taldarix.nightfront.astro

import java.time.LocalDate

/**
 * The highest sampled moment of a target within one night's visible ranges,
 * plus which night that was and which scan found it (see [findFramingMoment]).
 */
data class FramingMoment(
    val epochSec: Long,
    val date: LocalDate,
    /** The target's altitude at [epochSec]. */
    val altitudeDeg: Double,
    /** Nights after [findFramingMoment]'s anchor; 0 is the anchor's own night. */
    val nightsAhead: Int,
    /**
     * Whether the moment came from [findFramingMoment]'s fallback scan
     * (floor 0, no horizon profile) rather than the standard-floor scan.
     */
    val usedFallbackFloor: Boolean,
)
