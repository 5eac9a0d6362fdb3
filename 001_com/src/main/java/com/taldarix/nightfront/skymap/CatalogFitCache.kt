package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject

/**
 * Synchronized cache for per-[CatalogObject] fit, magnitude, and label results.
 * The fit and label caches are cleared whenever the rig they were computed for changes.
 */
class CatalogFitCache {

    /**
     * Keys compare by reference, so equal but distinct CatalogObject instances are fitted
     * separately.
     */
    private val fitCache = java.util.IdentityHashMap<CatalogObject, CatalogFitResult>()
    private var fitGrid: RigView? = null

    @Synchronized
    fun getFitResult(obj: CatalogObject, rig: RigView?): CatalogFitResult? {
        // A null rig returns without clearing, so fits for the last rig stay cached.
        if (rig == null) return null
        // Any rig that is unequal to the cached one drops every stored fit.
        if (rig != fitGrid) {
            fitCache.clear()
            fitGrid = rig
        }
        return fitCache.getOrPut(obj) { CatalogFitter.fit(obj, rig.optics, rig.range) }
    }

    private val magnitudeCache = java.util.IdentityHashMap<CatalogObject, Double?>()

    // containsKey so that a null magnitude is cached too
    @Synchronized
    fun getMagnitude(obj: CatalogObject): Double? {
        if (magnitudeCache.containsKey(obj)) {
            return magnitudeCache[obj]
        }
        val magnitude = SkyCatalogFilter.magnitudeOf(obj)
        magnitudeCache[obj] = magnitude
        return magnitude
    }

    private val labelCache = java.util.IdentityHashMap<CatalogObject, String>()
    private var labelGrid: RigView? = null

    @Synchronized
    fun getLabel(obj: CatalogObject, grid: RigView?, compute: () -> String): String {
        // Here a null grid is a valid key. Switching to or from null also clears the labels.
        if (grid != labelGrid) {
            labelCache.clear()
            labelGrid = grid
        }
        return labelCache.getOrPut(obj, compute)
    }
}
