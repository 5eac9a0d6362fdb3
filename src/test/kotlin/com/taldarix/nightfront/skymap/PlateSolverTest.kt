package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlateSolverTest {
    /** Plays astap_cli: answers -h, and writes a solution for every solve. */
    private class FakeAstap : ProcessLauncher {
        override fun start(command: List<String>, output: Path): RunningProcess {
            if ("-h" in command) Files.writeString(output, "ASTAP version 2024.05.01\n")
            else Files.writeString(Path.of(command[command.indexOf("-o") + 1] + ".ini"),
                "PLTSOLVD=T\nCRPIX1=100.5\nCRPIX2=50.5\nCRVAL1=83.82\nCRVAL2=-5.39\n" +
                    "CD1_1=-1E-3\nCD1_2=0\nCD2_1=0\nCD2_2=1E-3\n")
            return object : RunningProcess {
                override fun waitFor(timeoutMillis: Long) = true
                override val exitCode = 0
                override fun destroyTree() {}
            }
        }
    }

    @Test
    fun `a posted unplaced image is solved by ASTAP, offered, and placed once accepted`() {
        val dir = Files.createTempDirectory("solve")
        val picture = dir.resolve("m42.png")
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
        val astap = AstapSolver("test", dir.resolve("staging"), FakeAstap(),
            settingsProvider = { AstapLocator.LocateResult2.Found(dir.resolve("astap_cli"), dir, emptyList()) })
        val gallery = GalleryStore(dir.resolve("gallery"))
        val solver = PlateSolver(gallery, DecodeExecutor(), astap, { null }, { null })

        val posted = solver.post(PlacementPost(PostRequest(picture, "M42"),
            hints = PlacementHints(83.8, -5.4, 3.6))).future.get()
        val entry = assertIs<Outcome.OutcomeSuccess<GalleryEntry>>(posted.write).value
        assertTrue(entry.isUnplaced)
        val deadline = System.currentTimeMillis() + 20_000
        while (solver.getPlacement(entry.id) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val offer = assertIs<PlacementOutcome.Placed>(solver.getPlacement(entry.id))
        assertEquals("display-copy", offer.from)
        assertNull(gallery.entry(entry.id)?.placement)

        assertIs<Outcome.OutcomeSuccess<GalleryEntry>>(solver.acceptPlacement(entry.id))
        assertEquals(83.82, gallery.entry(entry.id)?.placement?.wcs?.crval1)
        assertNull(solver.getPlacement(entry.id))
        solver.shutdown()
    }
}
