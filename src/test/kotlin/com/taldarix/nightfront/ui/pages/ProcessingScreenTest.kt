/*
 * Tests the processing screen's rig scan and copy removal. scanRigs finds the M31 project with its
 * one Ha light and reports a bare M31 folder at the rig root as a leftover. RemoveCopyTask then
 * deletes that folder, logs the removal and rescans through the reviewer's callback, leaving the
 * light untouched.
 */
package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.ui.BlinkReviewer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ProcessingScreenTest {
    @Test
    fun `a rescan lists the rig's projects with their lights and its empty copy, and removing the copy rescans without it`() = runBlocking {
        val root = Files.createTempDirectory("rigs")
        val originals = Files.createDirectories(root.resolve("Rig A/Active/M31/Originals"))
        val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2",
            "IMAGETYP= 'LIGHT'", "OBJECT  = 'M31'", "FILTER  = 'Ha'", "EXPTIME = 300.0", "END")
        val light = Files.write(originals.resolve("m31_001.fits"),
            cards.joinToString("") { it.padEnd(80) }.padEnd(5760).toByteArray(Charsets.US_ASCII))
        // This empty folder sits outside Active, so the scan lists it among the rig's leftovers
        // rather than as a project.
        val copy = Files.createDirectories(root.resolve("Rig A/M31"))
        val targets = listOf(ProjectMatcher.TargetRef("M31", category = "ACTIVE", enabled = true))
        var rigs = scanRigs(root, targets)
        val project = rigs.single().projects.single()
        assertEquals("M31", project.targetLabel)
        // Lights are counted under the value of their FILTER card.
        assertEquals(mapOf("Ha" to 1), project.countLightsByLabel())
        val leftover = rigs.single().leftovers.single()
        assertEquals(copy, leftover.path)

        val lines = mutableListOf<String>()
        // One callback collects error lines and another reassigns rigs with a fresh scan. The
        // other callbacks do nothing here.
        val reviewer = BlinkReviewer(this, {}, { lines += it }, {}, {}, { rigs = scanRigs(root, targets) }, { null }, {})
        BlinkReviewer.RemoveCopyTask(leftover.name, leftover, reviewer, rigs.single().view).runSuspend(this)

        assertFalse(Files.exists(copy))
        assertTrue(Files.exists(light))
        assertTrue(reviewer.logLines.single().startsWith("Removed"), reviewer.logLines.toString())
        assertEquals(emptyList(), lines)
        // The leftovers are checked only after yield, which lets other coroutines queued on
        // runBlocking's single thread run first.
        yield()
        assertEquals(emptyList(), rigs.single().leftovers)
    }
}
