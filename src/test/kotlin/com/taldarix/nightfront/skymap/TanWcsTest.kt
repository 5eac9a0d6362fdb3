/*
 * Checks TanWcs, a tangent-plane projection built from a sky reference point, a reference pixel, a
 * 2 x 2 matrix in degrees per pixel and the image size. The tests cover the pixel-to-sky round
 * trip and the east-left sign, a flipped row axis and a rescaled grid, and the cases
 * rejectionReason refuses.
 */
package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class TanWcsTest {
    // 2"/px, north up, east left, 1000x800 around M42.
    private val wcs = TanWcs(83.82, -5.39, 500.5, 400.5, -2.0 / 3600, 0.0, 0.0, 2.0 / 3600, 1000, 800)

    @Test
    fun `pixels and sky round trip through the projection`() {
        val center = assertNotNull(wcs.pixelToSky(500.5, 400.5))
        assertEquals(83.82, center.raDeg, 1e-9)
        assertEquals(-5.39, center.decDeg, 1e-9)
        val corner = assertNotNull(wcs.pixelToSky(1.0, 1.0))
        val (x, y) = assertNotNull(wcs.skyToPixel(corner.raDeg, corner.decDeg))
        assertEquals(1.0, x, 1e-6)
        assertEquals(1.0, y, 1e-6)
        // East is left: a larger x lies at a smaller RA.
        assertEquals(true, wcs.pixelToSky(600.0, 400.5)!!.raDeg < 83.82)
        assertEquals(2.0, wcs.scaleArcsecPerPx, 1e-9)
        // RA 263.82°, Dec 5.39° is the antipode of the centre, on the far side of the tangent
        // plane, where the projection has no pixel.
        assertNull(wcs.skyToPixel(263.82, 5.39))
    }

    @Test
    fun `flipped and rescaled grids keep the sky`() {
        val sky = wcs.pixelToSky(100.0, 200.0)!!
        // Flipping the rows maps row y to height + 1 − y, here 200 to 601, for the same sky point.
        val flipped = wcs.flipRowAxis().pixelToSky(100.0, 800 + 1 - 200.0)!!
        assertEquals(sky.raDeg, flipped.raDeg, 1e-9)
        assertEquals(sky.decDeg, flipped.decDeg, 1e-9)
        // Halving both sides doubles the scale to 4 arcsec per px and moves the centre pixel to
        // 250.5, 200.5.
        val half = wcs.rescaled(500, 400)
        val center = half.pixelToSky(250.5, 200.5)!!
        assertEquals(83.82, center.raDeg, 1e-9)
        assertEquals(4.0, half.scaleArcsecPerPx, 1e-9)
    }

    @Test
    fun `invalid values are rejected`() {
        assertNull(TanWcs.rejectionReason(1.0, 2.0, 1.0, 1.0, 1e-3, 0.0, 0.0, 1e-3, 10, 10))
        // With all four matrix elements at 1e-3 the determinant is 1e-6 − 1e-6 = 0, so the matrix
        // cannot be inverted.
        assertNotNull(TanWcs.rejectionReason(1.0, 2.0, 1.0, 1.0, 1e-3, 1e-3, 1e-3, 1e-3, 10, 10))
        // A declination of 95° lies outside ±90°.
        assertNotNull(TanWcs.rejectionReason(1.0, 95.0, 1.0, 1.0, 1e-3, 0.0, 0.0, 1e-3, 10, 10))
        // A width of 0 is refused.
        assertNotNull(TanWcs.rejectionReason(1.0, 2.0, 1.0, 1.0, 1e-3, 0.0, 0.0, 1e-3, 0, 10))
    }
}
