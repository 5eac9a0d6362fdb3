/*
 * Checks the mosaic round trip: FieldFrame.create lays a 2×2 grid of panel centres, and
 * MosaicChecker.classify recognises those centres as a NinaSense layout. MosaicPlanner.planMosaic
 * then turns that classification into a reference holding the fitted columns, rows, overlap and
 * centre, and planMove lays the grid again about a new centre and rotation from that reference.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.CatalogEntry.Bounds
import com.taldarix.nightfront.astro.CatalogEntry.FieldFrame
import com.taldarix.nightfront.astro.CatalogEntry.Offset
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.astro.angularSeparation
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class MosaicPlannerTest {
    private val camera = Bounds(6000, 4000, 1.5) // a 2.5° x 1.67° field

    @Test
    fun `a 2x2 mosaic laid by NINA is recognised with its panel centres and overlap, and moves as a grid`() {
        val frame = FieldFrame.create(83.8, -5.4, 30.0, 2, 2, Offset.Fixed(0.2), camera)
        val centres = frame.matches.map { it.position }
        // Neighbours sit one field less the 20 % overlap apart: 2.0° across, 1.33° up.
        assertEquals(2.0, angularSeparation(centres[0].ra, centres[0].dec, centres[1].ra, centres[1].dec), 0.01)
        // The expected vertical step is the field height, 4000 × 1.5 / 3600 ≈ 1.667°, times 0.8
        // for the 20 % overlap, about 1.333°. Index 2 is the neighbour of index 0 in the other
        // direction.
        assertEquals(4000 * 1.5 / 3600 * 0.8, angularSeparation(centres[0].ra, centres[0].dec, centres[2].ra, centres[2].dec), 0.01)

        val layout = centres.mapIndexed { i, p -> MosaicChecker.LayoutPanel(p.ra, p.dec, 30.0, "Panel ${i + 1}") }
        // The same 1.5 used as the camera's scale is passed along with the field size in degrees
        // as a width-to-height pair.
        val verdict = MosaicChecker.classify(layout, 1.5, camera.widthDeg to camera.heightDeg)
        assertIs<MosaicChecker.Classification.NinaSense>(verdict.classification)
        val panels = centres.map { MosaicPlanner.Panel(it.ra, it.dec, 30.0, null) }
        val reference = MosaicPlanner.planMosaic(panels, verdict.classification, camera)
        val fit = reference.fit!!
        assertEquals(2 to 2, fit.columns to fit.rows)
        assertEquals(0.2, assertIs<Offset.Fixed>(fit.overlap).value, 1e-3)
        assertEquals(83.8, reference.center.ra, 1e-6)

        // Moved and turned, the grid is laid again about the new centre with the recorded overlap.
        val moved = assertIs<MosaicPlanner.PlanResult.Laid>(MosaicPlanner.planMove(panels, reference, SkyPoint(10.0, 41.0), 45.0, camera))
        assertEquals(true, moved.exact)
        // Every one of the four panels takes the requested 45° rotation.
        assertEquals(List(4) { 45.0 }, moved.rotationsDeg)
        // The 2.0° across-step survives the move, so the overlap recorded in the fit is reused.
        assertEquals(2.0, angularSeparation(moved.positions[0].ra, moved.positions[0].dec, moved.positions[1].ra, moved.positions[1].dec), 0.01)
        // Without a camera the mosaic may be moved but not turned.
        assertIs<MosaicPlanner.PlanResult.Refused>(MosaicPlanner.planMove(panels, reference.copy(fit = null), SkyPoint(10.0, 41.0), 45.0, null))
    }
}
