/*
 * Checks the Markdown log that StackLogReport.render builds from a StackRunResult and its context.
 * The log tallies integrated frames and exposure for each master, counts masters written and
 * failed, tabulates stage results and left-out frames, and lists the context's notes. fileName
 * falls back to stacking-log.md when the stamp is missing or unusable.
 */
package com.taldarix.nightfront.processing

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StackLogReportTest {
    /**
     * The trailing list of notes shows up as bullet lines in the log.
     */
    private val context = StackLogContext(
        "M42", "Rig A", "PixInsight", null, "masters", "run", "Working directory", "1.0", null,
        listOf("Registration — Reference frame"), emptyList(),
    )

    @Test
    fun `the log tallies the ledger per master, lists the failed stage and the frames left out`() {
        val result = StackRunResult(
            1, "2026-01-01T20:00:00Z", "2026-01-01T21:00:00Z",
            listOf(StageResult("Integration", "R", false, null, null, 12.0, "stopped", cancelled = true)),
            listOf(MasterResult("L", "L", "L.xisf", true, 3, null), MasterResult("R", "R", "R.xisf", false, 1, "no stars")),
            listOf(
                FrameVerdict("a.fits", "L", "L", "integrated", exposureSec = 300.0),
                FrameVerdict("b.fits", "L", "L", "integrated", exposureSec = 300.0),
                FrameVerdict("c.fits", "L", "L", "rejected", reason = "FWHM over the limit"),
            ),
        )
        val log = StackLogReport.render(result, context).lines()
        assertTrue("**1 of 2 master(s) written; 1 failed.**" in log)
        // L has two integrated frames of 300 s each, which gives 2 frames and 10 min. The rejected
        // c.fits is not counted.
        assertTrue("| L | L | 2 | 10 min |" in log)
        // A failed master shows a dash for frames and is marked failed.
        assertTrue("| R | R | — | **failed** |" in log)
        // The failed master adds nothing to the total.
        assertTrue("| **Total** |  | **2** | **10 min** |" in log)
        // A cancelled stage shows "cancelled" with its message, and 12.0 seconds prints as 12s.
        assertTrue("| Integration | R | **cancelled** — stopped | 12s |  |" in log)
        // One of the three ledger frames was left out, and it is listed in the table.
        assertTrue("1 of 3 frame(s):" in log)
        assertTrue("| `c.fits` | L | rejected | — | FWHM over the limit |" in log)
        assertTrue("- Registration — Reference frame" in log)
    }

    @Test
    fun `an unfinished run says so and an unstamped run gets the plain file name`() {
        // A null finish time marks the run as unfinished.
        val result = StackRunResult(1, "2026-01-01T20:00:00Z", null, emptyList(), listOf(MasterResult("L", "L", "L.xisf", false, 3, null)))
        assertTrue(StackLogReport.render(result, context).contains("**This run did not finish.**"))
        assertEquals("stacking-log.md", StackLogReport.fileName(null))
        // A stamp that cannot be parsed falls back to the same plain name as null does.
        assertEquals("stacking-log.md", StackLogReport.fileName("yesterday"))
    }
}
