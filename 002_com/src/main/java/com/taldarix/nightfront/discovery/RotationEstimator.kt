package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.angularSeparation
import kotlin.math.sqrt

/**
 * Finds the other objects that a frame around a target can hold: a frame of a given width and
 * height, turned about the target's centre, covers every point no farther than half its diagonal,
 * so those objects are in frame at some rotation. Objects are kept sorted by declination, so each
 * look-up scans one declination band.
 */
class RotationEstimator(objects: List<CatalogObject>) {
    private val byDec = objects.sortedBy { it.decDeg }
    private val decs = DoubleArray(byDec.size) { byDec[it].decDeg }

    /** The objects within reach of a [widthDeg] × [heightDeg] frame centred on [target], nearest first. */
    fun estimate(target: CatalogObject, widthDeg: Double, heightDeg: Double): List<CatalogObject> {
        val reach = sqrt(widthDeg * widthDeg + heightDeg * heightDeg) / 2.0
        var i = decs.binarySearch(target.decDeg - reach).let { if (it < 0) -it - 1 else it }
        val found = mutableListOf<Pair<Double, CatalogObject>>()
        while (i < byDec.size && decs[i] <= target.decDeg + reach) {
            val other = byDec[i++]
            if (other == target) continue
            val separation = angularSeparation(target.raDeg, target.decDeg, other.raDeg, other.decDeg)
            if (separation <= reach) found += separation to other
        }
        return found.sortedBy { it.first }.map { it.second }
    }
}
