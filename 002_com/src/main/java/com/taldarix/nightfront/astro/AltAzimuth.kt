package com.taldarix.nightfront.astro

/** A horizontal position: altitude above the horizon and azimuth from north through east, in degrees. */
data class AltAzimuth(val altitude: Double, val azimuth: Double)
