package com.taldarix.nightfront.ninalog

/**
 * A pointing: right ascension and declination in degrees, the [epoch] of the coordinates and
 * [positionAngleDeg] the rotation, when recorded.
 */
data class NinaPointing(
    val raDeg: Double,
    val decDeg: Double,
    val epoch: String,
    val positionAngleDeg: Double?,
)
