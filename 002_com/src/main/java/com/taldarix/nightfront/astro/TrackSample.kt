package com.taldarix.nightfront.astro

/**
 * Topocentric position at one moment of the night: timestamp, altitude above the horizon, azimuth, and the
 * floor altitude for that moment.
 */
data class TrackSample(
    val t: Long,
    val altDeg: Double,
    val azDeg: Double,
    val floorDeg: Double
)
