/*
 * Checks that fitMosaic recovers the grid behind a set of panel centres and refuses sets that are
 * not a grid. The panels come from mosaicPanels, built from a centre, rotation, column and row
 * counts and steps. They are shuffled so the fit must find their order itself. The recovered
 * grid's size, steps, centre, panel ids and residuals are then compared with the inputs.
 */
package com.taldarix.nightfront.astro

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class MosaicLayoutTest {
    private fun rendered(columns: Int, rows: Int) =
        mosaicPanels(83.8, -5.4, 20.0, columns, rows, 0.0, 1.5, 1.0, Projection.STEREOGRAPHIC).map { SkyPoint(it.ra, it.dec) }

    @Test
    fun `panel centres of a rendered mosaic fit back to its grid`() {
        // The seeded Random keeps the shuffle, and so the test, repeatable.
        val grid = assertIs<FitResult.Recovered>(fitMosaic(rendered(3, 2).shuffled(java.util.Random(7)), 20.0, Projection.STEREOGRAPHIC)).grid
        assertEquals(3 to 2, grid.columns to grid.rows)
        assertEquals(1.5, grid.stepXDeg!!, 1e-6)
        assertEquals(1.0, grid.stepYDeg!!, 1e-6)
        assertEquals(83.8, grid.raDeg, 1e-6)
        assertEquals(6, grid.ninaIdOfPanel.toSet().size)
        assertTrue(grid.residualsByPanel.all { it < 0.01 })
    }

    @Test
    fun `panels that do not make a grid are refused with the reason`() {
        val panels = rendered(3, 3)
        assertEquals(FitResult.Refused(LayoutResult.SharedPosition(0, 1)), fitMosaic(listOf(panels[0], panels[0]), 20.0, Projection.STEREOGRAPHIC))
        assertEquals(FitResult.Refused(LayoutResult.SparseGrid(3, 2, 3)), fitMosaic(listOf(panels[0], panels[1], panels[8]), 20.0, Projection.STEREOGRAPHIC))
        assertEquals(FitResult.Refused(LayoutResult.NotOneField), fitMosaic(listOf(SkyPoint(0.0, 0.0), SkyPoint(180.0, 0.0)), 0.0, Projection.GNOMONIC))
        // A third panel set 1° of RA past panel 1 breaks the even 1.5° step.
        val spacing = fitMosaic(listOf(panels[0], panels[1], SkyPoint(panels[1].ra + 1.0, panels[1].dec)), 20.0, Projection.STEREOGRAPHIC)
        assertIs<LayoutResult.IrregularSpacing>(assertIs<FitResult.Refused>(spacing).failure)
    }
}
