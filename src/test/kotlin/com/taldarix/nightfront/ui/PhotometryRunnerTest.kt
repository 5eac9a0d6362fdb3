/*
 * Tests PhotometryRunner.stageIntoAp, which moves a run's four CSV files from a scratch folder
 * into an ap folder. It returns null on success and a message on failure. scratch writes the four
 * files and backdates the errors CSV, so the timestamp rule is checked with an errors file that
 * starts out older.
 */
package com.taldarix.nightfront.ui

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PhotometryRunnerTest {
    private fun scratch(): Path {
        val scratch = Files.createTempDirectory("ap-scratch")
        for (kind in listOf("header", "images", "data", "errors")) Files.writeString(scratch.resolve("run-$kind.csv"), kind)
        // Set 1000 ms after the epoch, older than the images CSV just written.
        Files.setLastModifiedTime(scratch.resolve("run-errors.csv"), FileTime.fromMillis(1_000))
        return scratch
    }

    @Test
    fun `the run's CSVs are staged into ap with the errors CSV no older than the images CSV`() {
        val ap = Files.createTempDirectory("transit").resolve("ap")
        // The ap folder does not exist beforehand; staging creates it.
        assertNull(PhotometryRunner.stageIntoAp(scratch(), "run", ap))
        assertEquals(listOf("run-data.csv", "run-errors.csv", "run-header.csv", "run-images.csv"), Files.list(ap).use { s -> s.map { it.fileName.toString() }.sorted().toList() })
        assertTrue(Files.getLastModifiedTime(ap.resolve("run-errors.csv")) >= Files.getLastModifiedTime(ap.resolve("run-images.csv")))
    }

    @Test
    fun `a failed move takes back the files already moved into ap`() {
        val ap = Files.createTempDirectory("transit").resolve("ap")
        // The injected move throws on the images CSV and moves every other file normally.
        val message = PhotometryRunner.stageIntoAp(scratch(), "run", ap, move = { from, to ->
            if (from.fileName.toString() == "run-images.csv") throw java.io.IOException("disk full")
            Files.move(from, to)
        })
        assertEquals("moving run-images.csv into ap failed: disk full", message)
        // The ap folder ends empty: files moved before the failure were taken back out.
        assertEquals(emptyList(), Files.list(ap).use { s -> s.toList() })
    }
}
