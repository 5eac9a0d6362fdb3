/*
 * Tests CatalogFitCache, which tints catalog objects by how they fit the rig's field under a
 * sizing rule, and CatalogLayerFilter, which decides whether an object shows on the layer. Fits
 * are cached, so an equal sizing must return the very same fit while another rule computes a new
 * one. The filter checks then cover the size filter, catalog and type selection, and a surface
 * brightness limit.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.model.ImagingOptics
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class CatalogFitCacheTest {
    // 400 mm on a 6000 × 4000 sensor of 3.76 µm pixels: about 3.2° × 2.2°.
    private val optics = ImagingOptics(400.0, 6000, 4000, 3.76, 1.0, 80.0)

    /**
     * Only the major axis varies between calls, and null leaves the size unknown.
     */
    private fun galaxy(majorArcmin: Double?, catalog: String = "NGC") =
        CatalogObject(catalog, "$catalog 1", null, 10.0, 20.0, "G", vMag = 9.0, majorAxisArcmin = majorArcmin)

    @Test
    fun `objects are tinted against the rig and the sizing rule, and the tint hides them when the size filter is on`() {
        val cache = CatalogFitCache()
        val sizing = CatalogSizing(optics, SizeFilter(minFill = 0.1, maxGrid = 4))
        val tiny = galaxy(2.0)
        // Against a field of about 3.2° × 2.2°, a 2′ galaxy is expected too small, a 600′ one
        // (10°) too large, and one of unknown size Unknown.
        assertEquals(LoadOutcome.TooSmall, cache.fit(tiny, sizing)?.tint)
        assertEquals(LoadOutcome.TooLarge, cache.fit(galaxy(600.0), sizing)?.tint)
        assertEquals(LoadOutcome.Unknown, cache.fit(galaxy(null), sizing)?.tint)
        val wide = cache.fit(galaxy(200.0), sizing)
        // 200′ is about 3.3°, wider than the field, so it needs a panel grid of 2 to 4 cells,
        // within maxGrid 4.
        assertTrue(assertIs<LoadOutcome.Panels>(wide?.tint).grid.cellCount in 2..4)
        // Without a sizing there is no fit at all.
        assertNull(cache.fit(tiny, null))

        // An equal sizing keeps the cached fit; another rule computes afresh.
        assertSame(cache.fit(tiny, sizing), cache.fit(tiny, CatalogSizing(optics, SizeFilter(0.1, 4))))
        // With minFill 0 and maxGrid 1 the same tiny galaxy fits.
        assertEquals(LoadOutcome.Fits, cache.fit(tiny, CatalogSizing(optics, SizeFilter(0.0, 1)))?.tint)

        val filter = CatalogLayerFilter(sizeFilter = true)
        // With the size filter on, the TooSmall tint hides the object; with default settings it
        // shows.
        assertFalse(filter.isIncluded(tiny, cache.fit(tiny, sizing)) { null })
        assertTrue(CatalogLayerFilter().isIncluded(tiny, cache.fit(tiny, sizing)) { null })
        // An NGC object is dropped when only IC is selected, and a galaxy when only pairs are.
        assertFalse(CatalogLayerFilter(catalogs = setOf("IC")).isIncluded(tiny, null) { null })
        assertFalse(CatalogLayerFilter(types = setOf(CatalogFilter.PAIRS)).isIncluded(tiny, null) { null })
        // With maxSurfaceBrightness 12.0 and cache::singleFill as the last argument, the
        // magnitude-9 galaxy is excluded.
        assertFalse(CatalogLayerFilter(maxSurfaceBrightness = 12.0).isIncluded(tiny, null, cache::singleFill))
    }
}
