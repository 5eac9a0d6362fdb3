/*
 * Checks HealpixCoverage for a 10° view of 1000×800 pixels around RA 83.8°, Dec −5.4°. It covers
 * the order chosen between 0 and 9 for 512-pixel tiles, the tiles that cover the view, and the
 * nside for that order.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HealpixCoverageTest {
    @Test
    fun `the tiles covering a view come nearest first, at the order that suits the zoom`() {
        val view = SkyView.create(83.8, -5.4, 10.0, 1000.0, 800.0)
        val order = HealpixCoverage.chooseOrder(view, 0, 9, 512)
        // A tile of order 4 spans about 3.7°, some 370 px at this zoom: the first at most 512 px.
        assertEquals(4, order)
        val tiles = HealpixCoverage.coveringPixels(view, order, galactic = false)
        // The first tile is the HEALPix pixel that holds the view's direction.
        assertEquals(HealpixGrid.vectorToPixel(order, view.direction), tiles.first())
        assertTrue(tiles.size in 5..60)
        // Asking in the galactic frame gives a different tile set.
        assertTrue(HealpixCoverage.coveringPixels(view, order, galactic = true).toSet() != tiles.toSet())
        assertEquals(32, HealpixCoverage.chooseNside(view, order))
    }
}
