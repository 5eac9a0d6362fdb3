/*
 * Checks PHD2 guide log reading. Phd2Log.read scans a folder for the guide logs of the requested
 * nights, and Phd2LogReader.parse reads a single stream. The shared log has one good session from
 * 22:30 to 22:31, followed by a begin line with an unreadable time and a malformed frame row, so
 * only one session survives. Phd2SettleExtractor then takes the dither settles out of what read
 * returns.
 */
package com.taldarix.nightfront.ninalog

import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class Phd2LogReaderTest {
    /**
     * Builds a frame row in the header's column order, with raw RA and Dec distances of 0.30 and
     * -0.40 px, star mass 5000 and SNR 25.0; error fills the last column, ErrorCode, and only the
     * DROP row sets it, to 2.
     */
    private fun row(frame: Int, sec: Double, kind: String = "\"Mount\"", error: Int = 0) =
        "$frame,$sec,$kind,0,0,0.30,-0.40,0,0,0,0,0,0,0,0,5000,25.0,$error"

    private val log = listOf(
        "PHD2 version 2.6.11, Log version 2.5. Log enabled at 2026-07-21 22:00:00",
        "Guiding Begins at 2026-07-21 22:30:00",
        "Pixel scale = 2.00 arc-sec/px, Binning = 1, Focal length = 400.0 mm",
        "Frame,Time,mount,dx,dy,RARawDistance,DECRawDistance,RAGuideDistance,DECGuideDistance,RADuration,RADirection,DECDuration,DECDirection,XStep,YStep,StarMass,SNR,ErrorCode",
        row(1, 2.0),
        row(2, 4.0, "DROP", 2),
        row(3, 6.0),
        "INFO: DITHER by 1.000, -1.000",
        "INFO: SETTLING STATE CHANGE, Settling started",
        row(4, 10.0),
        "INFO: SETTLING STATE CHANGE, Settling complete",
        row(5, 20.0),
        "Guiding Ends at 2026-07-21 22:31:00",
        "Guiding Begins at not-a-time",
        "1,x,\"Mount\"",
    ).joinToString("\n")

    @Test
    fun `a night's PHD2 guide logs give its sessions, frames, star losses and dither settles`() {
        val folder = createTempDirectory("phd2")
        folder.resolve("PHD2_GuideLog_2026-07-21_220000.txt").writeText(log)
        // The same session again in a second file is merged, and a file of another name is ignored.
        folder.resolve("PHD2_GuideLog_2026-07-21_copy.txt").writeText(log)
        folder.resolve("PHD2_DebugLog_2026-07-21.txt").writeText(log)

        val read = Phd2Log.read(folder, setOf(LocalDate.of(2026, 7, 21)), NightZoneResolver.ofFixed(null, ZoneId.of("UTC")))

        assertEquals(null, read.message)
        val session = read.sessions.single()
        assertEquals(LocalDateTime.of(2026, 7, 21, 22, 30), session.begin)
        assertEquals(LocalDateTime.of(2026, 7, 21, 22, 31), session.end)
        assertEquals(2.0, session.pixelScaleArcsecPerPx)
        // Five frame rows fall inside the session; the DROP row is reported under dropped, which
        // leaves 4 frames.
        assertEquals(4, session.frames.size)
        // The RA error in arc-seconds is the 0.30 px raw RA distance times the 2.00 arc-sec/px
        // pixel scale: 0.30 × 2.00 = 0.6.
        assertEquals(0.6, session.frames.first().raErrorArcsec!!, 1e-9)
        assertEquals("low SNR", session.dropped.single().reason)
        // The last good frame before the drop is frame 1, logged 2 s after the 22:30 guiding
        // start, hence 22:30:02.
        assertEquals(LocalDateTime.of(2026, 7, 21, 22, 30, 2), session.starLosses.single().lastGoodAt)
        val settle = Phd2SettleExtractor.extract(read).single()
        assertTrue(settle.success)
        assertEquals(7.0, settle.settleSec, 1e-9)
        assertEquals(setOf(LocalDate.of(2026, 7, 21)), read.nightDates)
    }

    @Test
    fun `a damaged begin line drops its session and a missing folder says so`() {
        val parsed = Phd2LogReader.parse(FileStreamSource("g.txt", 0) { log.byteInputStream() }, FractionRange.noOp)
        assertEquals(1, parsed.sessions.size)
        // At least one malformed line is required, from the begin line with the bad time or from
        // the short row with x as its time.
        assertTrue(parsed.stats.malformedLines >= 1)

        val missing = Phd2Log.read(Files.createTempDirectory("none").resolve("gone"), emptySet(), NightZoneResolver.ofFixed(null, ZoneId.of("UTC")))
        assertNotNull(missing.message)
        assertTrue(missing.sessions.isEmpty())
    }
}
