/*
 * Checks how TileLayout picks cached framing tiles for a 5° view. A tile far off the view, a
 * rotated one and one with a far larger field are left out, the rest come back nearest first, the
 * rotated tile is counted in rotatedSkipped, and a 40° view is flagged as too wide.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TileLayoutTest {
    private fun tile(ra: Double, dec: Double, rotation: Double = 0.0, fov: Double = 2.0) =
        FramingCacheReader.Tile("t", ra, dec, rotation, fov, fov, File("x.jpg"), "NINA", "x")

    @Test
    fun `the NINA cache tiles covering the view are chosen nearest first, rotated ones counted`() {
        val view = SkyView.create(83.8, -5.4, 5.0, 1000.0, 800.0)
        val near = tile(83.9, -5.4)
        val next = tile(86.0, -5.4)
        val picked = TileLayout.selectTiles(view, listOf(next, tile(200.0, 40.0), tile(84.0, -5.0, rotation = 30.0), tile(83.8, -5.4, fov = 20.0), near))
        assertEquals(listOf(near, next), picked.tiles)
        assertEquals(1, picked.rotatedSkipped)
        assertTrue(TileLayout.selectTiles(SkyView.create(83.8, -5.4, 40.0, 1000.0, 800.0), listOf(near)).fieldTooWide)
        // A 2° tile gets 500 px in this view, and the 4° tile below gets twice that.
        assertEquals(500, TileLayout.sizeFor(view, near))
        assertEquals(1000, TileLayout.sizeFor(view, tile(83.9, -5.4, fov = 4.0)))
        val corners = TileLayout.tileCorners(near, 2)
        // A 2 x 2 grid has 3 x 3 vertices of three vector components each, giving 27 numbers, and
        // the middle vertex starts at index 12.
        assertEquals(27, corners.size)
        // The middle vertex of the 2 × 2 grid is the tile's centre.
        assertEquals(83.9, Math.toDegrees(kotlin.math.atan2(corners[13], corners[12])), 1e-6)
    }
}
