/*
 * Tests a blink over a project's already-filed originals. lightsBlinkOf gathers the lights of the
 * given stage, and commitLightsBlink applies the verdicts. The test then checks that only the
 * rejected frame moves, into a rejected folder beside the lights, and that a manifest there names
 * it.
 */
package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.processing.BlinkRejectionStore
import com.taldarix.nightfront.processing.FrameStage
import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.ui.BlinkReviewer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LightsBlinkTest {
    @Test
    fun `committing a lights blink moves the rejected original to the ignored folder and records it`() = runBlocking {
        val root = Files.createTempDirectory("rigs")
        val lights = Files.createDirectories(root.resolve("Rig A/Active/M31/Originals/M31"))
        val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2",
            "IMAGETYP= 'LIGHT'", "OBJECT  = 'M31'", "FILTER  = 'Ha'", "EXPTIME = 300.0", "END")
        val bytes = cards.joinToString("") { it.padEnd(80) }.padEnd(5760).toByteArray(Charsets.US_ASCII)
        val good = Files.write(lights.resolve("good.fits"), bytes)
        val bad = Files.write(lights.resolve("bad.fits"), bytes)
        val targets = listOf(ProjectMatcher.TargetRef("M31", category = "ACTIVE", enabled = true))
        val project = scanRigs(root, targets).single().projects.single()
        val errors = mutableListOf<String>()
        val reviewer = BlinkReviewer(this, {}, { errors += it }, {}, {}, {}, { null }, {})

        // FrameStage.ORIGINALS selects the two files in the object folder as the blink's frames.
        val source = reviewer.lightsBlinkOf(project, FrameStage.ORIGINALS)
        assertEquals(2, source.frames.size)
        // Unlike an inbox blink, the accepted frame stays where it is; only the rejected one
        // moves.
        reviewer.commitLightsBlink(source, mapOf(bad to InboxMover.Verdict.REJECTED))

        assertEquals(emptyList(), errors)
        assertTrue(Files.exists(good))
        assertFalse(Files.exists(bad))
        assertTrue(Files.exists(lights.resolve("rejected/bad.fits")))
        // readManifest returns a result type. The cast to Ok makes the test fail if the result is
        // any other case.
        val manifest = BlinkRejectionStore.readManifest(lights.resolve("rejected")) as BlinkRejectionStore.ManifestLoadResult.Ok
        assertEquals(listOf("bad.fits"), manifest.manifest.rejected.map { it.fileName })
    }
}
