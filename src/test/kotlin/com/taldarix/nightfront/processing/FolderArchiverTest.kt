/*
 * Checks FolderArchiver.archiveFolder zipping a source tree and verifyArchive checking the result.
 * The filter marks files that are only online, and any such file refuses the whole archive.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FolderArchiverTest {
    @Test
    fun aFolderIsZippedAndCheckedUnlessAFileIsOnlyOnline() {
        val root = createTempDirectory("archive")
        val source = root.resolve("M31/Originals")
        Files.createDirectories(source.resolve("night1"))
        Files.writeString(source.resolve("a.fits"), "a".repeat(5000))
        Files.writeString(source.resolve("night1/b.fits"), "b".repeat(7000))
        val zip = root.resolve("Archive/M31.zip")

        // The filter flags b.fits, so the archive is refused and no zip is left behind.
        val online = FolderArchiver.archiveFolder(source, zip, filter = { it.fileName.toString() == "b.fits" })
        assertIs<FolderArchiver.ArchiveResult.Refused>(online)
        assertTrue(Files.notExists(zip))

        val done = assertIs<FolderArchiver.ArchiveResult.Archived>(FolderArchiver.archiveFolder(source, zip, filter = { false }))
        assertEquals(2, done.entries)
        // The two entries total 5000 plus 7000 bytes.
        assertEquals(12000L, done.sourceBytes)
        assertNull(FolderArchiver.verifyArchive(zip, 2))
        // A second run onto the existing zip is refused.
        assertIs<FolderArchiver.ArchiveResult.Refused>(FolderArchiver.archiveFolder(source, zip, filter = { false }))
    }
}
