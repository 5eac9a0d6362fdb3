package com.taldarix.nightfront.processing

/**
 * A sample point on the sky.
 */
data class SkyPoint(val id: String, val raDeg: Double, val decDeg: Double)
