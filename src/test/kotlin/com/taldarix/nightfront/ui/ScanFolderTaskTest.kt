/*
 * Writes a light and a dark FITS file into a download folder and scans it into a rig, then scans
 * an empty folder into the same rig. It checks that only the light reaches the rig's .intake
 * folder, that the dark is refused with a reason, which messages were reported, and that the scans
 * asked for one rescan in all. The reviewer's callbacks gather messages, errors and rescan
 * requests into local lists and a counter.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.RigFolder
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ScanFolderTaskTest {
    /**
     * The header is one 2880-byte block; the data is one more block that holds the 4 x 2 pixels of
     * 16 bits.
     */
    private fun fits(path: Path, type: String): Path {
        val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2",
            "IMAGETYP= '$type'", "FILTER  = 'Ha'", "EXPTIME = 300.0", "END")
        val header = cards.joinToString("") { it.padEnd(80) }.padEnd(2880).toByteArray(Charsets.US_ASCII)
        Files.createDirectories(path.parent)
        // Data bytes count up from 0, so the file is not all zeros.
        return Files.write(path, header + ByteArray(2880) { it.toByte() })
    }

    @Test
    fun `scanning a download folder stages its lights into the rig's intake and refuses the rest`() = runBlocking {
        val root = Files.createTempDirectory("import")
        fits(root.resolve("card/m31_001.fits"), "LIGHT")
        fits(root.resolve("card/m31_002.fits"), "DARK")
        val rig = RigView(RigFolder(Files.createDirectories(root.resolve("Rig A")), "Rig A"), ProcessingIndex(), null, null)
        val messages = mutableListOf<String>()
        val errors = mutableListOf<String>()
        var rescans = 0
        coroutineScope {
            // The first callback gathers messages, the second errors and the fifth counts rescans.
            val reviewer = BlinkReviewer(this, { messages += it }, { errors += it }, {}, {}, { rescans++ }, { null }, {})
            ScanFolderTask(rig, reviewer, root.resolve("card"), false).runSuspend()
            ScanFolderTask(rig, reviewer, Files.createDirectories(root.resolve("empty")), false).runSuspend()
        }
        val intake = root.resolve("Rig A/.intake")
        assertTrue(Files.exists(intake.resolve("m31_001.fits")))
        assertTrue(Files.notExists(intake.resolve("m31_002.fits")))
        // The dark is refused with an error naming the file and its type.
        assertEquals(listOf("m31_002.fits: it is a DARK, not a light"), errors)
        // The empty folder's message comes first in the list, ahead of the card's summary, though
        // its task ran second.
        assertEquals(listOf("Nothing to import: ${root.resolve("empty")} holds no frame files.",
            "Copied 1 file(s) into $intake; 0 already imported, 1 refused, 0 failed."), messages)
        // Only one rescan is asked for across both scans.
        assertEquals(1, rescans)
    }
}
