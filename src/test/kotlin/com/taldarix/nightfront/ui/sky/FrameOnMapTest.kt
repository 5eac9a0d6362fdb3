/*
 * Frames a tab's single target on the sky map. It checks that the map switches from MAP to FRAME
 * mode, that the shown frame belongs to that tab, and that the view centre already sits on the
 * frame.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.ScreenState
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class FrameOnMapTest {
    @Test
    fun `a tab's target framed on the map turns it to frame mode, shows the frame and centres the view on it`() = runBlocking<Unit> {
        // The catalog factory throws, so framing must not read the catalog.
        val engine = BandSwitchState(catalog = { error("the catalog is not read") })
        val tab = ScreenState(AnalysisState(this), this)
        tab.model.edit { it.copy(targets = listOf(TargetConfig(name = "M 42", raDeg = 83.82, decDeg = -5.39))) }
        tab.model.useCatalog(Regex("([A-Z]+) ?(\\d+)"))
        assertEquals(ViewMode.MAP, engine.map.mode)

        engine.frameOnMap(tab, tab.model.bookings().single())
        assertEquals(ViewMode.FRAME, engine.map.mode)
        val shown = engine.shownFrame!!
        assertEquals(tab.sessionId, shown.tabId)
        // The map has no size yet, so the jump waits with the view's centre on the frame.
        assertEquals(shown.pose.raDeg, engine.map.ra, 1e-9)
        assertEquals(-5.39, engine.map.dec, 1e-6)
    }
}
