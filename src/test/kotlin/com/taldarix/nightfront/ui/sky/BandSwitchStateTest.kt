package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.FramePose
import com.taldarix.nightfront.skymap.ObservingPlan
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BandSwitchStateTest {
    @Test
    fun `the gallery steps only for its own session, and a shown frame hands the browser to its tab`() {
        val engine = BandSwitchState { error("the catalog is not read here") }
        assertFalse(engine.isCurrentEntry("tab-1"))
        engine.setGalleryAndSelection(ObservingPlan("tab-1", "", emptyList(), emptySet(), LocalDate.of(2026, 1, 1), null, 0), null)
        assertTrue(engine.isCurrentEntry("tab-1"))
        assertFalse(engine.isCurrentEntry("tab-2"))

        engine.browser.setTag("M 31")
        engine.browser.setFlagged(true)
        val seed = FrameSeed("tab-2", "Rig", FramePose(10.0, 41.0, 0.0), subject = FrameSource.TargetSource("t1", "M 31"))
        engine.showPosition(seed, isObject = true)
        assertEquals("tab-2", engine.browser.name)
        assertEquals(seed.subject, engine.browser.pendingAction)
        assertEquals("", engine.browser.tag)
        assertFalse(engine.browser.flagged)
        assertNull(engine.browser.obj)
        assertEquals("tab-2", engine.shownFrame?.frameKey)
        assertTrue(engine.shownIsObject)
    }
}
