/*
 * Exercises MapGeometry on a 30° view of 1000 by 600 pixels. It covers zooming about a screen
 * point, the half-width left visible beside an inset, and recentring a sky position into that
 * visible strip.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class MapGeometryTest {
    private val view = SkyView.create(83.8, -5.4, 30.0, 1000.0, 600.0)

    @Test
    fun `zooming about a point keeps the sky under it, and the visible centre skips the inset`() {
        val before = view.unproject(700.0, 200.0)!!
        val zoomed = MapGeometry.zoomKeepingPoint(view, 0.5, 700.0, 200.0)
        // Factor 0.5 halves the 30° field to 15°, while the sky under (700, 200) stays within
        // 1e-4° of where it was.
        assertEquals(15.0, zoomed.fieldDeg, 1e-9)
        val after = zoomed.unproject(700.0, 200.0)!!
        assertTrue(MapGeometry.angularDistance(before.ra, before.dec, after.ra, after.dec) < 1e-4)
        // A NaN factor returns the very same view object unchanged.
        assertSame(view, MapGeometry.zoomKeepingPoint(view, Double.NaN, 700.0, 200.0))

        // An argument of 300 leaves (1000 − 300) / 2 = 350, while 950 yields the full half-width
        // of 500.
        assertEquals(350.0, MapGeometry.visibleHalfWidth(view, 300.0))
        assertEquals(500.0, MapGeometry.visibleHalfWidth(view, 950.0))
        // With the visible strip 700 wide, its centre is x = 350 at mid-height y = 300, so that is
        // where the target must land.
        val recentred = MapGeometry.recenterAt(view, 10.0, 41.0, 300.0)
        val landed = recentred.unproject(350.0, 300.0)!!
        assertTrue(MapGeometry.angularDistance(10.0, 41.0, landed.ra, landed.dec) < 1e-4)
    }
}
