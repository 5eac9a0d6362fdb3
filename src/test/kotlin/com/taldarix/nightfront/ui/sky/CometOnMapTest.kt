/*
 * Frames a config's comet target on the sky map and checks the tail arrow built for it. The arrow
 * must start exactly at the projected head, and its tip must lie 56 px from it.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.OrbitalElementsConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.ScreenState
import kotlinx.coroutines.runBlocking
import kotlin.math.hypot
import kotlin.test.Test
import kotlin.test.assertEquals

class CometOnMapTest {
    @Test
    fun `a config's comet framed on the map is drawn with its head and a tail arrow`() = runBlocking<Unit> {
        // The catalog factory throws, so the test fails if framing ever reads the catalog.
        val engine = BandSwitchState(catalog = { error("the catalog is not read") })
        val tab = ScreenState(AnalysisState(this), this)
        val elements = OrbitalElementsConfig(
            epochJdTdb = 2461300.5, e = 0.99, q = 1.2, i = 40.0, om = 120.0, w = 80.0, tp = 2461320.5,
        )
        tab.model.edit {
            it.copy(targets = listOf(
                TargetConfig(name = "C 1", raDeg = 10.0, decDeg = 20.0, motion = MotionConfig(kind = "comet", elements = elements)),
            ))
        }
        tab.model.useCatalog(Regex("([A-Z]+) ?(\\d+)"))

        engine.frameOnMap(tab, tab.model.bookings().single())
        // Both !! operators require the shown frame to exist and to carry comet data.
        val comet = engine.shownFrame!!.comet!!
        // After this call the map has a projection, which the !! on the next line relies on.
        engine.map.panTo(800.0, 600.0)
        val view = engine.map.projection!!
        val arrow = TailArrowBuilder.buildArrow(view, comet)!!
        val head = view.project(comet.head.raDeg, comet.head.decDeg)!!
        // The arrow's start must match the head's projected pixel to within 1e-9 on both axes.
        assertEquals(head.x, arrow.start.x, 1e-9)
        assertEquals(head.y, arrow.start.y, 1e-9)
        // In this view, the distance from the head to the arrow tip is 56 px.
        assertEquals(56.0, hypot(arrow.tip.x - head.x, arrow.tip.y - head.y), 1e-6)
    }
}
