/*
 * Runs TiffPackagingCheck the way a command-line flag would: folderArgument reads the folder after
 * --check-tiff-reader=, runAndReport writes report.txt there and returns 0 on success, and the
 * report must end with PASSED and list the refused tiled BigTIFF case.
 */
package com.taldarix.nightfront.skymap

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TiffPackagingCheckTest {
    @Test
    fun `the tiff-reader self-check passes and writes its report`() {
        val folder = Files.createTempDirectory("check-tiff")
        assertEquals(folder, TiffPackagingCheck.folderArgument(arrayOf("--check-tiff-reader=$folder")))
        // An empty value after the equals sign gives no folder.
        assertNull(TiffPackagingCheck.folderArgument(arrayOf("--check-tiff-reader=")))
        assertEquals(0, TiffPackagingCheck.runAndReport(folder))
        val report = Files.readString(folder.resolve("report.txt"))
        assertTrue(report.trimEnd().endsWith("PASSED"), report)
        assertTrue("tiled BigTIFF: refused (TILED_BIGTIFF)" in report, report)
    }
}
