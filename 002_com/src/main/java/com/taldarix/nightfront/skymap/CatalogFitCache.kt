package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject
import java.util.IdentityHashMap

/**
 * Caches fitter output and labels by object identity. The fit and label
 * caches are flushed whenever a different grid is passed in.
 */
class CatalogFitCache {
    private var lastGrid: CatalogSizing? = null
    /**
     * Identity keys: equal but distinct CatalogObject instances are computed and stored
     * separately.
     */
    private val fitCache = IdentityHashMap<CatalogObject, CatalogFitResult>()
    /**
     * This cache is never flushed, because the value does not depend on the grid.
     */
    private val singleFillCache = IdentityHashMap<CatalogObject, Double?>()
    private val labelCache = IdentityHashMap<CatalogObject, String>()
    /**
     * This is tracked apart from lastGrid, so label and fit flushes happen independently.
     */
    private var labelGrid: CatalogSizing? = null

    /**
     * Computed once per object. Null results are cached as well, so presence
     * is checked with containsKey.
     */
    @Synchronized
    fun singleFill(catalogObject: CatalogObject): Double? {
        if (singleFillCache.containsKey(catalogObject)) {
            return singleFillCache[catalogObject]
        }
        val fill = CatalogLayerFilter.magnitude(catalogObject)
        singleFillCache[catalogObject] = fill
        return fill
    }

    /**
     * Memoised like the fit, and keyed on the grid the same way.
     */
    @Synchronized
    fun label(catalogObject: CatalogObject, grid: CatalogSizing?, compute: () -> String): String {
        // Flush before consulting, never after, so a different grid never
        // hands back a cached string.
        if (grid != labelGrid) {
            labelCache.clear()
            labelGrid = grid
        }
        // compute runs only on a miss for the current grid.
        return labelCache.getOrPut(catalogObject, compute)
    }

    /** Returns null when there is no grid — the caller must not draw a tint then. */
    @Synchronized
    fun fit(catalogObject: CatalogObject, grid: CatalogSizing?): CatalogFitResult? {
        // A null grid returns before any flush, so fits cached for the last grid survive.
        if (grid == null) return null
        // Grids are compared with equals, so an equal but different instance keeps the cache.
        if (grid != lastGrid) {
            fitCache.clear()
            lastGrid = grid
        }
        return fitCache.getOrPut(catalogObject) {
            CatalogFitter.fit(catalogObject, grid.optics, grid.rule)
        }
    }
}
