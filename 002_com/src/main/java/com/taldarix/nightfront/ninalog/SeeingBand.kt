package com.taldarix.nightfront.ninalog

/**
 * A seeing band with optional lower and upper bounds in arcseconds and its native preset value.
 */
data class SeeingBand(val lowerArcsec: Double?, val upperArcsec: Double?, val nativeValue: Int)
