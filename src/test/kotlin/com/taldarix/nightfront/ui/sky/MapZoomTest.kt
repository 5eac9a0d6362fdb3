/*
 * Checks that the zoom buttons on FramingState scale the field of view in and out, and that
 * zooming fully out widens it.
 */
package com.taldarix.nightfront.ui.sky

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MapZoomTest {
    @Test
    fun `the map's zoom buttons step the field in and out and zoom fully out`() {
        val map = FramingState(fieldDeg = 40.0)
        map.panTo(800.0, 600.0)
        map.stepZoom(true)
        // Zooming in multiplies the field by 0.64, so 40° becomes 25.6°; zooming out divides it
        // back to 40°.
        assertEquals(40.0 * 0.64, map.projection!!.fieldDeg, 1e-9)
        map.stepZoom(false)
        assertEquals(40.0, map.projection!!.fieldDeg, 1e-9)
        map.zoomToFull()
        assertTrue(map.projection!!.fieldDeg > 40.0)
    }
}
