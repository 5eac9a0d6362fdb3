package com.taldarix.nightfront.model

/** Equatorial sky position in degrees. */
data class SkyPosition(val raDeg: Double, val decDeg: Double)
