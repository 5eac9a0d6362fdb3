package com.taldarix.nightfront.discovery

/**
 * A labeled point given by RA/Dec in degrees.
 */
data class ComparisonPoint(val raDeg: Double, val decDeg: Double)
