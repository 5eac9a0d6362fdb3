/*
 * Tests PixInsightSolver against a fake engine that records each script and writes a canned JSON
 * result. The solver gets an install-path lambda, a lambda that runs the work it is given
 * directly, a resolver reporting the script ready and a temp work root. Each solve returns Solved,
 * Failed or NotTried. The cases cover reading the WCS, refusing a result whose catalog is not
 * Gaia_XPSD, remembering a no-index verdict, rejecting a bad entry id and skipping when no install
 * is found.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.processing.PixInsightRunRequest
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.SirilCapabilities
import com.taldarix.nightfront.processing.SirilRunRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PixInsightSolverTest {
    /** Plays PixInsight: each run writes [answer] as the gallery solve's result file. */
    private class FakePixInsight(private val answer: String) : ProcessingEngine {
        /**
         * Holds the contents of every script passed to runStack, in call order; its size tells how
         * many solves reached the engine.
         */
        val scripts = mutableListOf<String>()
        /**
         * openSession and runSiril throw if called, so any use of them fails the test.
         */
        override fun openSession(path: Path): SirilCapabilities = error("not used")
        override fun runStack(request: PixInsightRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean): RunOutcome {
            scripts += Files.readString(request.script)
            Files.writeString(request.result, answer)
            // The outcome carries only exit code 0, so the solver's answer has to come from the
            // result file written just above.
            return RunOutcome.FinishedUnparsed(0)
        }
        override fun runSiril(request: SirilRunRequest, onLine: (String) -> Unit, isCancelled: () -> Boolean, onProgress: (String) -> Unit): RunOutcome =
            error("not used")
    }

    /**
     * status and catalog vary per test. The WCS is a fixed 200 by 100 TAN solution at 83.82,
     * −5.39, and creator's "ImageSolver 6.3" is where the reported version 6.3 comes from.
     */
    private fun answer(status: String, catalog: String = "Gaia_XPSD") = """{"version":1,"finishedAt":"now","status":"$status",
        "catalog":"$catalog","blind":true,"creator":"ImageSolver 6.3","wcs":{"ctype1":"'RA---TAN'","ctype2":"'DEC--TAN'",
        "crval1":83.82,"crval2":-5.39,"crpix1":100.5,"crpix2":50.5,"cd1_1":-0.001,"cd1_2":0,"cd2_1":0,"cd2_2":0.001,
        "width":200,"height":100}}"""

    /**
     * Passing install = null makes the solver see no installation. The image is a 3-byte file
     * named M42.PNG, and the request carries entry id e1, size 200 by 100 and hints 83.8, −5.4.
     */
    private fun setup(engine: FakePixInsight, install: Path? = Path.of("/opt/PixInsight")): Pair<PixInsightSolver, PixInsightSolveRequest> {
        val dir = Files.createTempDirectory("pi-solve")
        val image = Files.write(dir.resolve("M42.PNG"), byteArrayOf(1, 2, 3))
        val solver = PixInsightSolver(
            { install }, { _, work -> work() }, { null }, engine, "test",
            workRoot = dir.resolve("work"), resolver = { PixInsightSolver.Prepared.Ready(dir.resolve("ImageSolver.js")) },
        )
        return solver to PixInsightSolveRequest("e1", image, 200, 100, 1.5, 83.8, -5.4)
    }

    @Test
    fun `solves a gallery image with the local Gaia database and reads the solution's WCS`() {
        val engine = FakePixInsight(answer("solved"))
        val (solver, request) = setup(engine)
        val solved = assertIs<PixInsightResult.Solved>(solver.solve(request, CancelToken()))
        assertEquals(83.82, solved.wcs.crval1)
        assertEquals(200 to 100, solved.wcs.width to solved.wcs.height)
        assertEquals("6.3", solved.solverVersion)
        assertTrue(solved.blind)
        // The script names the image as gallery-copy.png rather than by its file name M42.PNG.
        assertTrue("gallery-copy.png" in engine.scripts.single())

        // The same solution reported with catalog APASS is turned into a Failed result that
        // mentions the local star database.
        val other = assertIs<PixInsightResult.Failed>(setup(FakePixInsight(answer("solved", "APASS"))).let { (s, r) -> s.solve(r, CancelToken()) })
        assertTrue("did not use its local Gaia star database" in other.line)
    }

    @Test
    fun `a stay-out verdict is kept for the install, and unusable requests never reach PixInsight`() {
        val engine = FakePixInsight(answer("no-index"))
        val (solver, request) = setup(engine)
        // "no-index" gives NotTried. The second solve returns NotTried without running the engine
        // again, so scripts stays at one.
        assertIs<PixInsightResult.NotTried>(solver.solve(request, CancelToken()))
        assertIs<PixInsightResult.NotTried>(solver.solve(request, CancelToken()))
        assertEquals(1, engine.scripts.size)

        // An entry id containing "../" fails with a fixed message before any script runs.
        assertEquals("PixInsight could not solve it: the image's id is unusable.",
            assertIs<PixInsightResult.Failed>(solver.solve(request.copy(entryId = "../x"), CancelToken())).line)
        // With no install the solver returns NotTried, and the shared engine's count still at one
        // shows nothing ran.
        val none = setup(engine, install = null)
        assertIs<PixInsightResult.NotTried>(none.first.solve(none.second, CancelToken()))
        assertEquals(1, engine.scripts.size)
    }
}
