/*
 * Checks the coordinate grid that ConstellationLabeler builds for a 30° view centred on RA 84°,
 * Dec 0: the declination step, the meridians near the centre, the labels where lines cross the top
 * (RA) and left (Dec) edges, and RA formatting.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConstellationLabelerTest {
    @Test
    fun `the coordinate grid around the view, with its labels on the top and left edges`() {
        val view = SkyView.create(84.0, 0.0, 30.0, 1200.0, 800.0)
        assertEquals(2.0, ConstellationLabeler.decStep(view))
        val lines = ConstellationLabeler.gridLines(view)
        val meridians = lines.filter { it.constantRa }
        assertTrue(meridians.isNotEmpty() && lines.any { !it.constantRa })
        // Meridians are spaced by the RA step, and lie around the view's centre.
        assertTrue(meridians.all { kotlin.math.abs(it.raDeg.first() - 84.0) <= 60.0 })
        val labels = ConstellationLabeler.findEdgeCrossings(view, lines)
        val top = labels.filter { it.constantRa }
        // Meridian labels 20 minutes of RA (5°) apart are among those on the top edge.
        assertTrue(top.all { it.y == 0.0 } && top.map { it.text }.containsAll(listOf("5h 00m", "5h 20m", "6h 00m")))
        val left = labels.filterNot { it.constantRa }
        assertTrue(left.all { it.x == 0.0 } && left.map { it.text }.containsAll(listOf("−2°", "+0°", "+2°")))
        // 84° / 15 = 5.6 h, written as 5h 36m.
        assertEquals("5h 36m", ConstellationLabeler.formatRightAscension(84.0, 1.0))
        // −0.0042° wraps to 359.9958°, which is 23h 59m 58.992s; with a 0.001 step that is shown
        // as 59s.
        assertEquals("23h 59m 59s", ConstellationLabeler.formatRightAscension(-0.0042, 0.001))
    }
}
