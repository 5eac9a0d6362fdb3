/*
 * Checks AnalysisState.addMosaic for a discovered object. Without optics it returns a message.
 * With optics it adds a grid of Planned panels that share one mosaic id and are named after the
 * object's common name.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.OpticsConfig
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.model.TargetCategory
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DiscoveryPromoteTest {
    @Test
    fun `a discovered object promoted at a 2x1 grid lands in Planned as two panels either side of it`() = runBlocking {
        val state = AnalysisState(this)
        val obj = CatalogObject("NGC", "NGC 7000", "North America Nebula", raDeg = 314.7, decDeg = 0.0, otype = "HII")
        assertEquals("Set the rig's optics first: the mosaic is laid out on its field.", state.addMosaic(obj, 2, 1, 0.2))
        state.edit { it.copy(optics = OpticsConfig(200.0, 6000, 4000, 3.76, 1.0, 50.0)) }
        // A null return means the mosaic was added.
        assertNull(state.addMosaic(obj, 2, 1, 0.2))
        val panels = state.targets
        assertEquals(listOf("North America Nebula Panel 1", "North America Nebula Panel 2"), panels.map { it.name })
        assertEquals(setOf(TargetCategory.PLANNED), panels.map { it.category }.toSet())
        assertEquals(1, panels.map { it.mosaicId }.toSet().size)
        // With an overlap of 0.2, the panel centres lie 0.8 of the horizontal field apart, half of
        // that on each side of the object. At dec 0 an offset in RA equals the same angle on the
        // sky.
        val half = state.optics!!.horizontalFov * 0.8 / 2
        assertEquals(314.7 - half, panels[0].raDeg!!, 1e-9)
        assertEquals(314.7 + half, panels[1].raDeg!!, 1e-9)
    }
}
