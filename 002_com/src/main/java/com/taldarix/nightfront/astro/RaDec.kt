package com.taldarix.nightfront.astro

/** An equatorial position: right ascension and declination, in degrees. */
data class RaDec(val ra: Double, val dec: Double)
