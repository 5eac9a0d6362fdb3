/*
 * Runs ProcessingServerCheck in a temporary folder and expects exit code 0 and a report saying two
 * frames landed.
 */
package com.taldarix.nightfront.remote.addresses

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProcessingServerCheckTest {
    @Test
    fun `a calibration job runs through the loopback server and its frames land`() {
        val dir = Files.createTempDirectory("server-check")
        // The report text is the assertion message, so a nonzero exit shows the check's own
        // explanation.
        assertEquals(0, ProcessingServerCheck.runCheck(dir), Files.readString(dir.resolve("report.txt")))
        assertTrue(Files.readString(dir.resolve("report.txt")).contains("2 frames landed"))
    }
}
