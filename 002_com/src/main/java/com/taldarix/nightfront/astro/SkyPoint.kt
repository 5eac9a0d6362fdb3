package com.taldarix.nightfront.astro

/** A point on the sky: right ascension and declination, in degrees. */
data class SkyPoint(val ra: Double, val dec: Double)
