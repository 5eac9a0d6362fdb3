package com.taldarix.nightfront.ninalog

/**
 * One step of the moon sky: whether it is dark, the moon's altitude and
 * azimuth, and its age in days.
 */
data class MoonSkyStep(
    val dark: Boolean,
    val moonAltDeg: Double,
    val moonAzDeg: Double,
    val ageDays: Double,
)
