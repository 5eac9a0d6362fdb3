package com.taldarix.nightfront.discovery

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor

/**
 * A coarse declination-band spatial index over a catalog. Each band holds objects whose declination
 * floors to that integer degree. A query walks only the bands that intersect the requested
 * neighborhood, then applies the exact RA and declination window before returning candidates.
 */
class SkyBandIndex(objects: List<CatalogObject>) {
    private val objectsByBand: Map<Int, List<CatalogObject>> =
        objects.groupBy { toBand(it.decDeg) }

    fun findNeighbors(
        obj: CatalogObject,
        widthRaDeg: Double,
        heightDecDeg: Double,
        limit: Int = 8,
    ): List<CatalogObject> {
        val decHalf = heightDecDeg / 2.0
        // One degree of RA spans less sky as declination rises, so the window widens by
        // 1/cos(dec). For example, at dec 60 a width of 2 gives raHalf 2. The clamp avoids
        // dividing by zero at the poles.
        val raHalf = widthRaDeg / 2.0 / cos(Math.toRadians(obj.decDeg)).coerceAtLeast(0.001)
        // With dec 10.3 and height 2, the query walks bands 9 through 11.
        val firstBand = toBand(obj.decDeg - decHalf)
        val lastBand = toBand(obj.decDeg + decHalf)
        val neighbors = mutableListOf<CatalogObject>()
        for (band in firstBand..lastBand) {
            val bandObjects = objectsByBand[band] ?: continue
            for (candidate in bandObjects) {
                // This is an identity check, so an equal copy of obj can still be returned.
                if (candidate === obj) continue
                if (abs(candidate.decDeg - obj.decDeg) > decHalf) continue
                if (angularDistance(candidate.raDeg, obj.raDeg) > raHalf) continue
                neighbors.add(candidate)
                // Results come in band then list order, not by distance.
                if (neighbors.size >= limit) return neighbors
            }
        }
        return neighbors
    }

    /**
     * floor maps -0.5 to band -1; toInt alone would give 0.
     */
    private fun toBand(decDeg: Double): Int = floor(decDeg).toInt()
}
