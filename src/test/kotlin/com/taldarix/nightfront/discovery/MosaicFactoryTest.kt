/*
 * Checks mosaic extents and panel placement. MosaicFactory.mosaic and CatalogEntry.fieldExtent
 * compute the sky size of a grid from the panel field and an overlap given as a fraction or in
 * pixels. mosaicPanels places panel centres a step apart about a centre.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.Projection
import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.astro.mosaicPanels
import com.taldarix.nightfront.model.ImagingOptics
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class MosaicFactoryTest {
    // 500 mm with a 6000 × 4000 sensor of 3.76 µm pixels: about 2.585° × 1.723°.
    private val optics = ImagingOptics.create(500.0, 6000, 4000, 3.76, null, null)!!

    @Test
    fun `a mosaic covers the panels less the overlap of each seam`() {
        val extent = MosaicFactory.mosaic(optics, columns = 2, rows = 1, overlap = 0.2)
        // Two columns with 20 % overlap cover 2 − 0.2 = 1.8 fields across; one row keeps a single
        // field height.
        assertEquals(1.8 * optics.horizontalFov, extent.widthDeg, 1e-3)
        assertEquals(optics.verticalFov, extent.heightDeg, 1e-3)
        // An overlap of 1.0 would leave no advance between panels, and it is rejected.
        assertFailsWith<IllegalArgumentException> { MosaicFactory.mosaic(optics, 2, 2, 1.0) }
        // A pixel overlap takes that many pixels at the camera's scale off each seam.
        val bounds = CatalogEntry.Bounds.ExposureScaleFactory.create(optics)
        val (width, _) = CatalogEntry.fieldExtent(3, 1, CatalogEntry.Offset.PixelOffset(600.0), bounds)
        // Three panels have two seams, each losing 600 px × image scale / 3600 degrees.
        assertEquals(3 * bounds.widthDeg - 2 * 600 * optics.imageScale / 3600.0, width, 1e-9)
    }

    @Test
    fun `mosaic panels sit a step apart, east of the centre for the later column`() {
        val panels = mosaicPanels(10.0, 20.0, 0.0, 2, 1, 0.0, 1.0, 1.0, Projection.STEREOGRAPHIC)
        // With a 1.0° step, the two columns sit 0.5° either side of the centre.
        assertEquals(0.5, angularSeparation(10.0, 20.0, panels[0].ra, panels[0].dec), 1e-4)
        assertEquals(1.0, angularSeparation(panels[0].ra, panels[0].dec, panels[1].ra, panels[1].dec), 1e-4)
        assertTrue(panels[0].ra < 10.0 && panels[1].ra > 10.0)
    }
}
