package com.taldarix.nightfront.model

/**
 * A body's place at one instant: right ascension and declination in degrees.
 */
data class TrackSample(val epochSec: Long, val raDeg: Double, val decDeg: Double)
