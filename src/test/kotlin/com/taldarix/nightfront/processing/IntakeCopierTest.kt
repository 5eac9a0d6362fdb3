/*
 * Checks IntakeCopier in three steps. importFolder marks sources that a LocalPathClassifier calls
 * non-local. stageBatch copies lights into the intake folder with their SHA-256 and parsed header
 * while refusing other frame kinds. A repeated batch finds the earlier copy.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class IntakeCopierTest {
    private val root: Path = createTempDirectory("intake")

    /** A minimal 16-bit FITS frame whose IMAGETYP is [type]. */
    private fun fits(name: String, type: String, seed: Int): Path {
        val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2",
            "IMAGETYP= '$type'", "FILTER  = 'Ha'", "EXPTIME = 300.0", "END")
        val header = cards.joinToString("") { it.padEnd(80) }.padEnd(2880).toByteArray(Charsets.US_ASCII)
        // The seed varies the data block, so each frame hashes differently.
        val data = ByteArray(2880) { (it * seed).toByte() }
        return root.resolve("card").resolve(name).also {
            Files.createDirectories(it.parent)
            Files.write(it, header + data)
        }
    }

    @Test
    fun lightsAreStagedCheckedAndRecognisedWhenCopiedAgain() {
        val light = fits("m31_001.fits", "LIGHT", 3)
        val dark = fits("dark_001.fits", "DARK", 5)
        val online = fits("m31_002.fits", "LIGHT", 7)
        // The classifier flags only m31_002.fits, whose candidate comes back NOT_LOCAL.
        val preflight = IntakeCopier.importFolder(root.resolve("card"), LocalPathClassifier { it == online })
        assertEquals(PathLocality.NOT_LOCAL, preflight.candidates.single { it.source == online }.locality)

        val intake = root.resolve("rig/.intake")
        val first = IntakeCopier.stageBatch(listOf(light, dark), intake)
        val staged = first.staged.single()
        assertEquals(IntakeCopier.sha256Hex(light), staged.sha256)
        assertEquals(FrameKind.LIGHT, staged.header.imageType)
        assertEquals("it is a DARK, not a light", first.refused.single().reason)
        // No .partial file stays in intake after staging, and the refused dark is not copied
        // there.
        Files.list(intake).use { files -> assertTrue(files.noneMatch { it.toString().endsWith(".partial") }) }
        assertTrue(Files.notExists(intake.resolve("dark_001.fits")))

        val again = IntakeCopier.stageBatch(listOf(light), intake)
        // Staging the same light again reports the existing staged file as already imported and
        // stages nothing.
        assertEquals(staged.staged, again.alreadyImported.single().existing)
        assertTrue(again.staged.isEmpty())
    }
}
