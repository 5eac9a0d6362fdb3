package com.taldarix.nightfront.astro

/** A point on the sky: right ascension and declination, in degrees. */
data class SkyPoint(val raDeg: Double, val decDeg: Double) {
    val ra: Double get() = raDeg
    val dec: Double get() = decDeg
}
