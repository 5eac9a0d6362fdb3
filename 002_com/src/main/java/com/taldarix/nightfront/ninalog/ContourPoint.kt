package com.taldarix.nightfront.ninalog

/**
 * One point of a separation curve: its age in days and the separation in degrees, `null` when
 * not known.
 */
data class ContourPoint(
    val ageDays: Double,
    val separationDeg: Double?,
)
