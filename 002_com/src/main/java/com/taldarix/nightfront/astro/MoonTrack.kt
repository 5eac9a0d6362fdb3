package com.taldarix.nightfront.astro

/**
 * The moon's sampled altitude track, and whether the observer is in the
 * southern hemisphere.
 */
data class MoonTrack(val samples: List<MoonSample>, val southernHemisphere: Boolean)
