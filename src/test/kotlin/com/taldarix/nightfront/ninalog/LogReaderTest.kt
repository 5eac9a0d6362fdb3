/*
 * Checks that LogReader splits NINA log files into processes, pairs Starting and Finishing lines
 * into spans, and records each process's nights, version and the items left open.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LogReaderTest {
    private fun line(time: String, source: String, member: String, message: String) =
        "2026-07-21T$time.0000|INFO|$source|$member|1|$message"

    private val exposure = "Category: Camera, Item: TakeExposure, ExposureTime 300, ImageType LIGHT, Filter: Ha"

    @Test
    fun `a night's NINA logs give each process its spans, its night and what stayed open`() {
        val folder = createTempDirectory("nina")
        val rig = folder.resolve("20260721-215000-3.1.2.9001.log")
        rig.writeText(
            listOf(
                "---------- 2026-07-21T21:50:00 ----------",
                "---------- Version 3.1.2.9001 ----------",
                line("22:00:00", "SequenceItem.cs", "Run", "Starting $exposure"),
                line("22:05:00", "SequenceItem.cs", "Run", "Finishing $exposure"),
                // The same line twice in a row is one event.
                line("22:05:00", "SequenceItem.cs", "Run", "Finishing $exposure"),
                line("22:10:00", "SequenceItem.cs", "Run", "Starting $exposure"),
            ).joinToString("\n"),
        )
        // This second log holds only a simulator camera connection. It still counts as a process,
        // but not as an active one.
        val simulator = folder.resolve("20260721-230000-3.1.2.9001.log")
        simulator.writeText(line("23:00:00", "CameraVM.cs", "Connect", "Successfully connected Camera Simulator"))

        val result = LogReader.loadFromPaths(listOf(rig, simulator), null)

        assertEquals(2, result.processes.size)
        val process = result.activeProcesses.single()
        val span = process.spans.single()
        // 22:00 to 22:05 is 300 s; the repeated Finishing line adds no second span.
        assertEquals(300.0, span.durationSeconds)
        assertEquals("Ha", span.filter)
        assertTrue(span.isCompletedItem())
        // The Starting line at 22:10 never finishes and is tallied under its item class.
        assertEquals(mapOf("Item:TakeExposure" to 1), process.stats.unclosedByClass)
        assertEquals(setOf(LocalDate.of(2026, 7, 21)), process.nightDates)
        // The version matches the one in the header line and in the file name.
        assertEquals("3.1.2.9001", process.version)
    }
}
