/*
 * Tests committing an inbox blink from start to finish. A rig tree is scanned into one project
 * with two identical lights in its Inbox, and commitInboxBlink applies the verdicts. The test then
 * checks where the files end up, the rejection manifest and the report text. Errors reach the test
 * through the reviewer's error callback.
 */
package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.processing.BlinkRejectionStore
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.ui.BlinkReviewer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InboxBlinkTest {
    @Test
    fun `applying a blink files the accepted frame under its object and the rejected one in the ignored folder`() = runBlocking {
        val root = Files.createTempDirectory("rigs")
        val inbox = Files.createDirectories(root.resolve("Rig A/Active/M31/Inbox"))
        val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2",
            "IMAGETYP= 'LIGHT'", "OBJECT  = 'M31'", "FILTER  = 'Ha'", "EXPTIME = 300.0", "END")
        // The ten cards fit in the first 2880-byte block. Padding to 5760 adds a second block,
        // which holds the 4 × 2 16-bit pixels.
        val bytes = cards.joinToString("") { it.padEnd(80) }.padEnd(5760).toByteArray(Charsets.US_ASCII)
        val good = Files.write(inbox.resolve("good.fits"), bytes)
        val bad = Files.write(inbox.resolve("bad.fits"), bytes)
        val targets = listOf(ProjectMatcher.TargetRef("M31", category = "ACTIVE", enabled = true))
        // The TargetRef marks M31 as active and enabled, so Active/M31 scans as the single
        // project.
        val project = scanRigs(root, targets).single().projects.single()
        assertEquals(2, project.inboxLights.size)
        val errors = mutableListOf<String>()
        val reviewer = BlinkReviewer(this, {}, { errors += it }, {}, {}, {}, { null }, {})

        // Only bad gets a verdict. Good, left without one, is filed as accepted, which the
        // report's "1 accepted" confirms.
        reviewer.commitInboxBlink(project, mapOf(bad to InboxMover.Verdict.REJECTED))

        // Accepted frames go into a folder named for their object under Originals, and rejected
        // frames go into a rejected subfolder there. Neither file stays in the Inbox.
        val filed = root.resolve("Rig A/Active/M31/Originals/M31")
        assertEquals(emptyList(), errors)
        assertFalse(Files.exists(good) || Files.exists(bad))
        assertTrue(Files.exists(filed.resolve("good.fits")))
        assertTrue(Files.exists(filed.resolve("rejected/bad.fits")))
        val manifest = BlinkRejectionStore.readManifest(filed.resolve("rejected")) as BlinkRejectionStore.ManifestLoadResult.Ok
        assertEquals(listOf("bad.fits"), manifest.manifest.rejected.map { it.fileName })
        assertTrue(reviewer.reportText!!.startsWith("Blinked M31: 1 accepted"), reviewer.reportText)
    }
}
