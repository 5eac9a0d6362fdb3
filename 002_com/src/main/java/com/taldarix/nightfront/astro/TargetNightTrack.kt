package com.taldarix.nightfront.astro

/**
 * One object's path across a night together with the shaded intervals of that night.
 */
data class TargetNightTrack(
    /** The topocentric trace across the night. */
    val samples: List<TrackSample>,
    /** Shaded intervals of the night as time ranges. */
    val shaded: List<LongRange>
)
