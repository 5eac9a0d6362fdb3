package com.taldarix.nightfront.ui.pages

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
    fun `a rescan lists the rig's projects and its empty copy, and removing the copy rescans without it`() = runBlocking {
        val root = Files.createTempDirectory("rigs")
        val project = Files.createDirectories(root.resolve("Rig A/Active/M31"))
        Files.writeString(project.resolve("light_001.fits"), "SIMPLE")
        val copy = Files.createDirectories(root.resolve("Rig A/M31"))
        var rigs = scanRigs(root)
        assertEquals(listOf("M31"), rigs.single().projects.map { it.name })
        val leftover = rigs.single().leftovers.single()
        assertEquals(copy, leftover.path)

        val lines = mutableListOf<String>()
        val reviewer = BlinkReviewer(this, {}, { lines += it }, {}, {}, { rigs = scanRigs(root) }, { null }, {})
        BlinkReviewer.RemoveCopyTask(leftover.name, leftover, reviewer, rigs.single().view).runSuspend(this)

        assertFalse(Files.exists(copy))
        assertTrue(Files.exists(project.resolve("light_001.fits")))
        assertTrue(reviewer.logLines.single().startsWith("Removed"), reviewer.logLines.toString())
        assertEquals(emptyList(), lines)
        yield()
        assertEquals(emptyList(), rigs.single().leftovers)
    }
}
