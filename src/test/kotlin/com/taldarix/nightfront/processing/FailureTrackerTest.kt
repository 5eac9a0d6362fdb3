/*
 * Checks that FailureTracker keeps a frame's error only when the console log shows that error as
 * the frame's own, not one shared with other failed frames.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class FailureTrackerTest {
    /**
     * Builds one job console with a loading line per frame, each followed by an error line when
     * one is given.
     */
    private fun console(vararg frames: Pair<String, String?>) = ResultParser.JobConsole(1, true, frames.joinToString("\n") { (f, e) ->
        "* Loading target calibration frame: $f" + (e?.let { "\n*** Error: $it" } ?: "")
    })

    @Test
    fun `a failure is the frame's own only when no other frame in the log failed the same way`() {
        val ok = FrameResult("/x/b.fits", "/o/b.xisf", true, null)
        val own = FailureTracker()
        own.updateFailures(listOf(FrameResult("/x/a.fits", "", false, "bad pixels"), ok),
            listOf(console("/x/a.fits" to "bad pixels in /x/a.fits", "/x/b.fits" to null)))
        // Only a.fits failed, and its log error mentions its own path, so its result error is
        // kept.
        assertEquals(mapOf(Path.of("/x/a.fits") to "bad pixels"), own.getFrameErrors())

        val shared = FailureTracker()
        shared.updateFailures(
            listOf(FrameResult("/x/a.fits", "", false, "no flat"), FrameResult("/x/c.fits", "", false, "no flat"), ok),
            listOf(console("/x/a.fits" to "cannot read /m/flat.xisf", "/x/c.fits" to "cannot read /m/flat.xisf", "/x/b.fits" to null)),
        )
        // Both failures read the same flat file, so neither is kept and the error map is empty.
        assertEquals(emptyMap(), shared.getFrameErrors())
    }
}
