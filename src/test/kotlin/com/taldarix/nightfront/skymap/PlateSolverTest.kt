/*
 * Runs PlateSolver end to end against a temp gallery. In the first test a fake process launcher
 * stands in for the external solver. The result comes back as an offer and becomes the entry's
 * placement only after acceptPlacement. In the second test no solver is configured, and a FITS
 * file beside the picture supplies the WCS directly.
 */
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
        /**
         * A -h call gets a version line on the output path. Any other call writes an .ini beside
         * the path after -o, holding PLTSOLVD=T and a CD-matrix WCS with CRVAL1 83.82.
         */
        override fun start(command: List<String>, output: Path): RunningProcess {
            if ("-h" in command) Files.writeString(output, "ASTAP version 2024.05.01\n")
            else Files.writeString(Path.of(command[command.indexOf("-o") + 1] + ".ini"),
                "PLTSOLVD=T\nCRPIX1=100.5\nCRPIX2=50.5\nCRVAL1=83.82\nCRVAL2=-5.39\n" +
                    "CD1_1=-1E-3\nCD1_2=0\nCD2_1=0\nCD2_2=1E-3\n")
            // The fake process is finished at once with exit code 0, and there is nothing to
            // destroy.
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
        // settingsProvider reports the CLI as found under dir, so the fake launcher is what runs.
        val astap = AstapSolver("test", dir.resolve("staging"), FakeAstap(),
            settingsProvider = { AstapLocator.LocateResult2.Found(dir.resolve("astap_cli"), dir, emptyList()) })
        val gallery = GalleryStore(dir.resolve("gallery"))
        val solver = PlateSolver(gallery, DecodeExecutor(), astap, { null }, { null })

        // The entry is written before any solving, so the returned entry is still unplaced.
        val posted = solver.post(PlacementPost(PostRequest(picture, "M42"),
            hints = PlacementHints(83.8, -5.4, 3.6))).future.get()
        val entry = assertIs<Outcome.OutcomeSuccess<GalleryEntry>>(posted.write).value
        assertTrue(entry.isUnplaced)
        // Solving runs in the background, so getPlacement is polled every 20 ms for up to 20 s.
        val deadline = System.currentTimeMillis() + 20_000
        while (solver.getPlacement(entry.id) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val offer = assertIs<PlacementOutcome.Placed>(solver.getPlacement(entry.id))
        // The offer comes from the display copy and is not yet stored: the gallery entry still has
        // no placement.
        assertEquals("display-copy", offer.from)
        assertNull(gallery.entry(entry.id)?.placement)

        // Accepting stores the offered WCS (CRVAL1 83.82) in the entry and clears the pending
        // offer.
        assertIs<Outcome.OutcomeSuccess<GalleryEntry>>(solver.acceptPlacement(entry.id))
        assertEquals(83.82, gallery.entry(entry.id)?.placement?.wcs?.crval1)
        assertNull(solver.getPlacement(entry.id))
        solver.shutdown()
    }

    @Test
    fun `a posted image with a FITS file beside it is placed from that file's WCS`() {
        val dir = Files.createTempDirectory("header")
        val picture = dir.resolve("m31.png")
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
        // A minimal FITS header of 16 cards with a TAN WCS. Each card is padded to 80 characters
        // and the whole block to 2880, the FITS record sizes.
        val cards = listOf("SIMPLE  = T", "BITPIX  = 8", "NAXIS   = 2", "NAXIS1  = 200", "NAXIS2  = 100",
            "CTYPE1  = 'RA---TAN'", "CTYPE2  = 'DEC--TAN'", "CRVAL1  = 10.68", "CRVAL2  = 41.27",
            "CRPIX1  = 100.5", "CRPIX2  = 50.5", "CD1_1   = -1E-3", "CD1_2   = 0.0", "CD2_1   = 0.0", "CD2_2   = 1E-3", "END")
        Files.writeString(dir.resolve("m31.fits"), cards.joinToString("") { it.padEnd(80) }.padEnd(2880))
        val gallery = GalleryStore(dir.resolve("gallery"))
        // With null in place of the solver, the header beside the picture is the only source of a
        // placement.
        val solver = PlateSolver(gallery, DecodeExecutor(), null, { null }, { null })

        // Here the placement arrives with the written entry itself, tagged header-wcs, and no
        // status message is left for it.
        val posted = solver.post(PlacementPost(PostRequest(picture, "M31"))).future.get()
        val placement = assertIs<Outcome.OutcomeSuccess<GalleryEntry>>(posted.write).value.placement
        assertEquals("header-wcs", placement?.source)
        assertEquals(10.68, placement?.wcs?.crval1)
        assertEquals(null, solver.getStatusMessage(gallery.entries().single().id))
    }
}
