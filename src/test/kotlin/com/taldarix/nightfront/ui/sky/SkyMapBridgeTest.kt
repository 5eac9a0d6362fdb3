/*
 * Frames a tab's target through SkyMapBridge. Scheduling only queues a frame and marks the
 * workspace busy. The frame is shown only once the engine runs showRequested. A reservation id
 * that is not in the config is refused with a message and queues nothing.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.ScreenState
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SkyMapBridgeTest {
    @Test
    fun `a target of the tab framed through the bridge is shown once the map runs the queue, a missing reservation is refused`() = runBlocking<Unit> {
        val workspace = Workspace()
        val tab = ScreenState(AnalysisState(this), this)
        tab.model.edit { it.copy(targets = listOf(TargetConfig(name = "M 42", raDeg = 83.82, decDeg = -5.39))) }
        tab.model.useCatalog(Regex("([A-Z]+) ?(\\d+)"))
        val bridge = SkyMapBridge(workspace, tab)

        // The booking comes from the single target set above, after the catalog pattern has been
        // applied.
        bridge.scheduleTarget(tab.model.bookings().single())
        assertTrue(workspace.busy)
        assertEquals(1, workspace.engine.pendingFrames)
        workspace.engine.showRequested()
        val shown = workspace.engine.shownFrame!!
        // The shown frame carries the id of the tab it came from and the target's right ascension.
        // shownIsObject is false for a frame that came from a target.
        assertEquals(tab.sessionId, shown.tabId)
        assertEquals(83.82, shown.pose.raDeg, 1e-9)
        assertFalse(workspace.engine.shownIsObject)

        assertEquals("The reservation is no longer in this config.", bridge.rescheduleReservation("none"))
        assertEquals(0, workspace.engine.pendingFrames)
    }
}
