package com.taldarix.nightfront.astro

/**
 * The moon's disc at one instant: its altitude and how it is lit.
 *
 * @param t the instant the disc describes.
 * @param altDeg the moon's altitude above the horizon, degrees.
 * @param illuminatedFraction how much of it is lit: 0 is dark, 1 is full.
 * @param waxing whether it is growing towards full.
 * @param litLimbOnRight whether the lit limb is on the right-hand side.
 */
data class MoonDisk(
    val t: Long,
    val altDeg: Double,
    val illuminatedFraction: Double,
    val waxing: Boolean,
    val litLimbOnRight: Boolean
)
