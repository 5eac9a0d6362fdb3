package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.SkyDistance

/**
 * A circular sky region for discovery, centred on [raDeg]/[decDeg] with radius [radiusDeg].
 */
data class DiscoveryRegion(val raDeg: Double, val decDeg: Double, val radiusDeg: Double) {
    /**
     * The boundary counts as inside: a point exactly radiusDeg away is contained.
     */
    fun containsPoint(pointRaDeg: Double, pointDecDeg: Double): Boolean =
        SkyDistance.separation(raDeg, decDeg, pointRaDeg, pointDecDeg) <= radiusDeg
}
