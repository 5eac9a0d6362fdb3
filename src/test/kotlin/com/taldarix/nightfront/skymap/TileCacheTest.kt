/*
 * Checks that TileCache.directionsFor turns a HEALPix tile's mesh samples into unit sky vectors,
 * rotating galactic tiles into equatorial coordinates, and that a repeat call returns the very
 * same array.
 */
package com.taldarix.nightfront.skymap

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class TileCacheTest {
    @Test
    fun `a galactic tile's sample directions land on the equatorial sky, and are cached`() {
        // A single sample point with both coordinates at 0.5.
        val mesh = MeshData(1, null, doubleArrayOf(0.5), doubleArrayOf(0.5), shortArrayOf())
        // The order-6 tile holding the galactic centre (l = 0, b = 0).
        val pixel = HealpixGrid.vectorToPixel(6, doubleArrayOf(1.0, 0.0, 0.0))
        val cache = TileCache()
        val d = cache.directionsFor(6, pixel, mesh, galactic = true)
        // RA comes from atan2(y, x) folded into 0 to 360°, and Dec from z against the length in
        // the xy plane.
        val ra = Math.toDegrees(atan2(d[1], d[0])).mod(360.0)
        val dec = Math.toDegrees(atan2(d[2], hypot(d[0], d[1])))
        // The galactic centre lies near RA 266.4°, Dec −28.9°; the 1° tolerance allows for the
        // sample not sitting exactly on the centre.
        assertEquals(266.40, ra, 1.0)
        assertEquals(-28.94, dec, 1.0)
        assertSame(d, cache.directionsFor(6, pixel, mesh, galactic = true))
        val plain = cache.directionsFor(6, pixel, mesh, galactic = false)
        // Without the rotation the vector stays close to galactic (1, 0, 0).
        assertEquals(1.0, plain[0], 0.02)
    }
}
