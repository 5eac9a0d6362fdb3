/*
 * Checks applyDevice with an overhead setting. It writes the dither minutes into the open config
 * and posts a notice. While the optimizer runs, it leaves the value alone and shows
 * state.unchangedReason instead.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.OverheadDelayKind
import com.taldarix.nightfront.ninalog.OverheadSetting
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class ApplyDeviceTest {
    @Test
    fun `an applied overhead setting edits the config and says what changed`() = runBlocking {
        val state = AnalysisState(this)
        applyDevice(state, OverheadSetting.SetMinutes(OverheadDelayKind.DITHER, 0.5))
        assertEquals(0.5f, state.ditherMinutes)
        assertEquals("Dither set to 0.5 min. It is in the open config only — Save keeps it.", state.controller.notice)
    }

    @Test
    fun `while the optimizer runs a setting is not applied and the reason is shown`() = runBlocking {
        val state = AnalysisState(this)
        val before = state.ditherMinutes
        state.optimizerRunning = true
        // The new value is two minutes above the current one, so an apply that went through would
        // show in ditherMinutes.
        applyDevice(state, OverheadSetting.SetMinutes(OverheadDelayKind.DITHER, before + 2.0))
        assertEquals(before, state.ditherMinutes)
        assertEquals(state.unchangedReason, state.controller.notice)
    }
}
