package com.taldarix.nightfront.ui

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ResourceOpenerTest {
    @Test
    fun `release notes, guide and notices are looked up in the resources folder and a missing one is named`() {
        val dir = Files.createTempDirectory("resources").toFile()
        assertEquals(File(dir, "NightFront-User-Guide.pdf"), UserGuide.guideFile(dir.path))
        assertEquals(File(dir, "NightFront-Third-Party-Notices.txt"), NoticesFile.resolveFile(dir.path))
        // A build without a resources folder has no file to look up.
        assertNull(ReleaseNotes.releaseNotesFile(null))
        assertEquals(
            "The release notes was not found. It should be at (this build has no resources folder)",
            ReleaseNotes.locate(null),
        )
        val notes = ReleaseNotes.releaseNotesFile(dir.path)
        assertEquals("The release notes was not found. It should be at ${notes!!.absolutePath}", ReleaseNotes.locate(notes))
        // A folder under the file's name is not a file to open.
        val guide = UserGuide.guideFile(dir.path)!!.also { it.mkdir() }
        assertEquals("The User Guide was not found. It should be at ${guide.absolutePath}", UserGuide.locate(guide))
    }
}
