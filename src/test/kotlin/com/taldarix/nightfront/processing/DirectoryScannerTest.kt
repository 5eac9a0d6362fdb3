/*
 * Checks DirectoryScanner.listEntries, which lists top-level folders with their summed file sizes
 * and loose files with their own size, ordered by name ignoring case.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class DirectoryScannerTest {
    @Test
    fun `folders are listed with the size of their files, loose files with theirs, by name ignoring case`() {
        val root = createTempDirectory("nf-dirscan")
        Files.write(Files.createDirectories(root.resolve("b/sub")).resolve("x.fits"), ByteArray(3))
        Files.write(root.resolve("A.txt"), ByteArray(5))
        // Folder b reports 3, the bytes of x.fits two levels down.
        assertEquals(
            listOf(ProcessingEntry.LooseFile("A.txt", 5), ProcessingEntry.Directory("b", 3)),
            DirectoryScanner.listEntries(root),
        )
        // A sizing function passed as the second argument turns the folder into its Unreadable
        // entry, while loose files keep their size.
        assertEquals(
            listOf(ProcessingEntry.LooseFile("A.txt", 5), ProcessingEntry.Unreadable("b", "denied")),
            DirectoryScanner.listEntries(root) { SizeResult.Unreadable("denied") },
        )
        // A missing root yields an empty list rather than an error.
        assertEquals(emptyList(), DirectoryScanner.listEntries(root.resolve("missing")))
    }
}
