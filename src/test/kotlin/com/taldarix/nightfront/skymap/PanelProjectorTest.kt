/*
 * Checks that PanelProjector.findNearest searches every bin and returns the closest star within
 * the radius, or null when none is near.
 */
package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PanelProjectorTest {
    @Test
    fun `the nearest star within the radius is found across the bins`() {
        val bins = listOf(
            TangentPlane.toVector(10.0, 20.0) + TangentPlane.toVector(10.3, 20.0),
            TangentPlane.toVector(10.1, 20.05),
        )
        // The target lies about 0.02° from the second bin's star and about 0.12° from the nearest
        // star in the first bin.
        val nearest = PanelProjector.findNearest(bins, 10.12, 20.04, 0.5)!!
        assertEquals(10.1, nearest.raDeg, 1e-9)
        assertEquals(20.05, nearest.decDeg, 1e-9)
        assertNull(PanelProjector.findNearest(bins, 50.0, 20.0, 0.5))
    }
}
