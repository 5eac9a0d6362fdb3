package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.angularSeparation

/** Spherical search region: a cone of [radiusDeg] around ([raDeg], [decDeg]), all in degrees. */
data class DiscoveryRegion(
    val raDeg: Double,
    val decDeg: Double,
    val radiusDeg: Double,
) {
    /**
     * Inclusive edge: a point exactly radiusDeg away counts as inside; ra and dec in degrees.
     */
    fun isWithin(ra: Double, dec: Double): Boolean =
        angularSeparation(raDeg, decDeg, ra, dec) <= radiusDeg
}
