/*
 * Checks the frame timing log. Enabled, it installs hooks for frame timestamps and per-stage
 * durations, then writes the render label and a one-line summary of a second of frames. Disabled,
 * it installs no hook and writes nothing.
 */
package com.taldarix.nightfront.ui.sky

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FrameTimingLogTest {
    /**
     * The hooks are shared static state, so each test clears both afterwards to keep later tests
     * unaffected.
     */
    @AfterTest
    fun unhook() {
        TimingHooks.statsCallback = null
        TimingHooks.frameCallback = null
    }

    @Test
    fun `once installed, a second of frames and stages is summed up on one line`() {
        val lines = mutableListOf<String>()
        assertTrue(FrameTimingLog.installIfEnabled(true, lines::add))
        FrameTimingLog.reportFrameLabel({ "SOFTWARE_FAST" }, lines::add)
        // Frames 20 ms apart for one second, each drawing its stars in 2 ms.
        for (i in 0..50) {
            // Timestamps are in nanoseconds. 51 frames 20 ms apart span 1.00 s with 50 intervals,
            // hence "50 in 1.00 s".
            TimingHooks.frameCallback!!(i * 20_000_000L)
            // 2,000,000 ns per frame is the "stars 2.00" ms per frame in the summary.
            TimingHooks.statsCallback!!("stars", 2_000_000L)
        }
        assertEquals("render API: SOFTWARE_FAST (software fallback (no GPU))", lines[1])
        assertEquals(
            "sky frames: 50 in 1.00 s; interval ms: mean 20.0 p95 20.0 worst 20.0; stage ms/frame: stars 2.00",
            lines.last(),
        )
    }

    @Test
    fun `switched off, nothing is hooked and no label is kept`() {
        val lines = mutableListOf<String>()
        assertFalse(FrameTimingLog.installIfEnabled(false, lines::add))
        FrameTimingLog.reportFrameLabel({ "OPENGL" }, lines::add)
        assertNull(TimingHooks.frameCallback)
        assertTrue(lines.isEmpty())
        // A padded " Yes " counts as enabled; "2" does not.
        assertTrue(FrameTimingLog.isEnabled(" Yes ", null) && !FrameTimingLog.isEnabled("2", null))
    }
}
