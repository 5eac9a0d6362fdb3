package com.taldarix.nightfront.astro

/**
 * One sample of the moon's track: its altitude at one instant.
 *
 * @param t when the sample was taken.
 * @param altDeg the moon's altitude above the horizon, degrees.
 */
data class MoonSample(
    val t: Long,
    val altDeg: Double
)
