/*
 * Checks that NightLogScanner turns a NINA log folder into one night's record in the overhead
 * ledger kept beside a config file. The test writes one log with a single 300-second Ha light
 * exposure and scans it. It scans again with the same clock to show that an unchanged file is
 * counted but not read, then points the scanner at a missing folder. All three scans share the
 * config path, so the ledger written by the first scan is what OverheadLedger2.readSummary and the
 * later scans see.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NightLogScannerTest {
    /**
     * Builds a pipe-separated NINA log line dated 2026-07-21, so a Starting line at 22:00 and a
     * Finishing line at 22:05 frame one exposure.
     */
    private fun line(time: String, message: String) = "2026-07-21T$time.0000|INFO|SequenceItem.cs|Run|1|$message"

    private val exposure = "Category: Camera, Item: TakeExposure, ExposureTime 300, ImageType LIGHT, Filter: Ha"

    private fun request(config: Path, logs: Path) = OverheadScanRequest(
        config, "rig-1", logs, null, Location(47.0, 8.0, 0.0, "UTC"), TwilightType.ASTRONOMICAL, ZoneOffset.UTC,
        null, null, null, emptySet(), null,
    )

    @Test
    fun `a NINA logs folder is scanned into the night's ledger once`() {
        val dir = createTempDirectory("scan")
        val config = dir.resolve("rig.nightfront.json")
        // Derives the logs folder from the config path with NightLogLocator and creates it, so the
        // folder exists before the log file is written into it.
        val logs = Files.createDirectories(NightLogLocator.logsFolderFor(config))
        logs.resolve("20260721-215000-3.1.2.9001.log").writeText(
            listOf(
                "---------- Version 3.1.2.9001 ----------",
                line("22:00:00", "Starting $exposure"),
                line("22:05:00", "Finishing $exposure"),
            ).joinToString("\n"),
        )
        // A fixed clock two days after the imaged night, reused by every scan so the result does
        // not depend on when the test runs.
        val now = Instant.parse("2026-07-23T12:00:00Z")

        val first = NightLogScanner.scan(request(config, logs), now)
        assertTrue(first.reachable)
        assertEquals(1, first.nightsAdded)
        val night = first.store.nights.single()
        assertEquals("2026-07-21" to 1, night.night to night.lightFrames)
        assertEquals(300.0, night.lightSec)
        assertEquals(night, OverheadLedger2.readSummary(config, "rig-1").nights.single())

        // The unchanged log is not read again and adds nothing.
        val second = NightLogScanner.scan(request(config, logs), now)
        assertEquals(Triple(1, 0, 0), Triple(second.logFiles, second.filesRead, second.nightsAdded))

        // A folder that cannot be reached stores nothing and says so.
        val gone = NightLogScanner.scan(request(config, dir.resolve("missing")), now)
        assertFalse(gone.reachable)
        assertEquals(first.store.nights, gone.store.nights)
    }
}
