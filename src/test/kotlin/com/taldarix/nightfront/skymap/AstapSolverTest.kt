/*
 * Tests AstapSolver against a fake process launcher that imitates astap_cli, so no real solver
 * starts. The fake records every command, answers the version query, fails the first field attempt
 * and then writes a solution .ini next to the output base, exiting with the code each test
 * chooses. Tests check the parsed WCS and version, the second attempt after the miss, the
 * arguments of the first attempt, removal of the staging folder, and how a missing database, bad
 * hints and a missing executable are reported.
 */
package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class AstapSolverTest {
    /** Plays astap_cli: answers -h, finds no solution at the first field, then writes a solution. */
    private class FakeAstap(private val solveExit: Int) : ProcessLauncher {
        /**
         * Every command is kept so tests can read the arguments sent.
         */
        val calls = mutableListOf<List<String>>()
        override fun start(command: List<String>, output: Path): RunningProcess {
            calls += command
            var exit = 0
            // -h marks the version query, whose output holds the version string the solver
            // reports.
            if ("-h" in command) Files.writeString(output, "ASTAP version 2024.05.01\n")
            else if (calls.count { "-fov" in it } == 1) exit = 1
            else {
                // Later solve attempts exit with solveExit, and the .ini is written whatever that
                // code is.
                exit = solveExit
                // The solution file is named after the value following -o, plus .ini.
                val base = command[command.indexOf("-o") + 1]
                // The .ini holds a solved flag, reference pixel, sky position and CD matrix; the
                // test reads CRVAL1 back as crval1.
                Files.writeString(Path.of("$base.ini"), "PLTSOLVD=T\nCRPIX1=100.5\nCRPIX2=50.5\n" +
                    "CRVAL1=83.82\nCRVAL2=-5.39\nCD1_1=-1E-3\nCD1_2=0\nCD2_1=0\nCD2_2=1E-3\n")
            }
            return object : RunningProcess {
                /**
                 * The fake finishes at once and reports the chosen exit code.
                 */
                override fun waitFor(timeoutMillis: Long) = true
                override val exitCode = exit
                override fun destroyTree() {}
            }
        }
    }

    /**
     * The provider reports astap_cli as found in the temp folder, and staging is a subfolder of
     * it.
     */
    private fun solver(fake: FakeAstap, dir: Path) = AstapSolver(
        "test", dir.resolve("staging"), fake,
        settingsProvider = { AstapLocator.LocateResult2.Found(dir.resolve("astap_cli"), dir, emptyList()) },
    )

    @Test
    fun `solves a picture through astap_cli, widening the field after a miss`() {
        val dir = Files.createTempDirectory("astap")
        val picture = dir.resolve("m42.png")
        // A blank 200 × 100 picture; the WCS width and height are expected to come from its size.
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
        val fake = FakeAstap(0)
        val outcome = solver(fake, dir).solve(AstapSolveRequest("e1", picture, 3.6, 83.8, -5.4), CancelToken())
        val solved = assertIs<SolveOutcome.AstapSolved>(outcome)
        assertEquals(83.82, solved.wcs.crval1)
        assertEquals(200 to 100, solved.wcs.width to solved.wcs.height)
        assertEquals("2024.05.01", solved.solverVersion)
        // Two attempts: the miss at the first field and the solve after it.
        assertEquals(2, solved.attempts.size)
        val first = fake.calls.first { "-fov" in it }
        // With these hints the first attempt is expected to pass -fov as 0.1000.
        assertEquals("0.1000", first[first.indexOf("-fov") + 1])
        // The request's 83.8 is passed as -ra 5.586667, which is 83.8 / 15, degrees turned into
        // hours with six decimals.
        assertEquals("5.586667", first[first.indexOf("-ra") + 1])
        // The staging folder named after the request id is removed after solving.
        assertTrue(Files.notExists(dir.resolve("staging").resolve("e1")))
    }

    @Test
    fun `reports a missing database, bad hints and a missing executable`() {
        val dir = Files.createTempDirectory("astap")
        val picture = dir.resolve("m42.png")
        ImageIO.write(BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
        // With the solve attempt exiting 32 the test expects NO_DATABASE.
        val noDb = solver(FakeAstap(32), dir).solve(AstapSolveRequest("e2", picture, 3.6, 83.8, -5.4), CancelToken())
        assertEquals(MissingReason.NO_DATABASE, assertIs<SolveOutcome.SolveNotAvailable>(noDb).reason)
        // The -1.0 in place of the 3.6 used elsewhere makes the hints invalid, reported as
        // BAD_HINTS.
        val badHints = solver(FakeAstap(0), dir).solve(AstapSolveRequest("e3", picture, -1.0, 83.8, -5.4), CancelToken())
        assertEquals(CatalogResult.BAD_HINTS, assertIs<SolveOutcome.SolveFailed>(badHints).reason)
        // When the locator reports no executable, describeSkip renders the outcome as the fixed
        // user message below.
        val missing = AstapSolver("test", dir.resolve("staging"), FakeAstap(0), settingsProvider = {
            AstapLocator.LocateResult2.Missing(MissingReason.NO_EXECUTABLE, "none")
        }).solve(AstapSolveRequest("e4", picture, 3.6, 83.8, -5.4), CancelToken())
        assertEquals("ASTAP was not tried: astap_cli was not found; ASTAP's GUI program is never run (App settings › Paths).",
            SolveMessages.describeSkip(assertIs<SolveOutcome.SolveNotAvailable>(missing)))
    }
}
