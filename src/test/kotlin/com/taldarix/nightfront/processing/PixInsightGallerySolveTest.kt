/*
 * Drives PixInsightGallerySolve.solve with a fake ProcessingEngine, so no PixInsight process runs.
 * solve writes a script to the request's script path, calls runStack, then reads the JSON the
 * script was meant to leave at the result path. The outcome is Answered when that JSON has a
 * finishedAt, NoAnswer carrying any indexPath when it does not, and NoAnswer with a reason when no
 * file exists.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PixInsightGallerySolveTest {
    private val dir: Path = Files.createTempDirectory("solve")
    /**
     * The three trailing numbers are fed into the generated script. The fake engine checks only
     * that an __ra variable was written.
     */
    private val request = PixInsightGallerySolve.Request(
        dir.resolve("m31.xisf"), dir.resolve("solve.json"), dir.resolve("ImageSolver.js"), 10.68, 41.27, 1.2,
    )

    /** Stands in for PixInsight: runs nothing and writes [resultText] where the script would. */
    private fun engine(resultText: String?) = object : ProcessingEngine {
        override fun openSession(path: Path) = SirilCapabilities(null, false)
        override fun runSiril(request: SirilRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean, onProgress: (String) -> Unit) =
            RunOutcome.NotStarted("not Siril")
        override fun runStack(request: PixInsightRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunOutcome {
            // Fails the test if the script that solve wrote lacks the __ra variable, so script
            // generation is covered as well.
            assertTrue(Files.readString(request.script).contains("var __ra = "))
            resultText?.let { Files.writeString(request.result, it) }
            // The run reports finished but unparsed, so the outcome has to come from the result
            // file.
            return RunOutcome.FinishedUnparsed(0)
        }
    }

    private fun solve(resultText: String?) = PixInsightGallerySolve.solve(
        dir.resolve("PixInsight"), request, dir.resolve("work"), engine(resultText), "2026-01-01", "1.0",
    )

    @Test
    fun `a finished result is the answer and an unfinished or missing one is no answer`() {
        val answered = solve("""{"version":1,"finishedAt":"2026-01-01T00:00:00Z","status":"solved","wcs":{"crval1":10.7,"crval2":41.3}}""")
        assertEquals(10.7, assertIs<PixInsightGallerySolve.SolveOutcome.Answered>(answered).result.wcs?.crval1)
        // finishedAt is null, so the file is read but not taken as an answer. Its indexPath is
        // still passed back.
        val stopped = solve("""{"version":1,"finishedAt":null,"indexPath":"/gaia/index"}""")
        assertEquals("/gaia/index", assertIs<PixInsightGallerySolve.SolveOutcome.NoAnswer>(stopped).indexPath)
        assertEquals("PixInsight wrote no solve result",
            assertIs<PixInsightGallerySolve.SolveOutcome.NoAnswer>(solve(null)).reason)
    }
}
