/*
 * Exercises Blocker, which turns measured overhead durations into rows compared against the
 * configured minutes. The first test writes a NINA log, reads it with LogReader and passes the
 * result to Blocker.analyze. The second feeds duration and slew-cell pairs straight into
 * Blocker.row to probe its sample thresholds.
 */
package com.taldarix.nightfront.ninalog

import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BlockerTest {
    /**
     * These are the configured minutes each row reports as current; slew's 3.0 comes back as
     * currentMinutes below.
     */
    private val current = OverheadCurrentValues(
        slewCenterRotateMinutes = 3.0, meridianFlipMinutes = 8.0, ditherMinutes = 1.0, autofocusMinutes = 4.0,
    )

    /**
     * Builds one pipe-separated log line on a fixed night: timestamp, INFO level, source file,
     * member, a fixed 1, and the message.
     */
    private fun run(time: String, verb: String, item: String) =
        "2026-07-21T$time.0000|INFO|SequenceItem.cs|Run|1|$verb $item"

    private val exposure = "Category: Camera, Item: TakeExposure, ExposureTime 300, ImageType LIGHT, Filter: Ha"

    @Test
    fun `a night's NINA log gives the dither and autofocus rows their measured samples`() {
        val log = createTempDirectory("nina").resolve("20260721-215000-3.1.2.9001.log")
        log.writeText(
            listOf(
                "---------- 2026-07-21T21:50:00 ----------",
                run("22:00:00", "Starting", exposure),
                run("22:05:00", "Finishing", exposure),
                run("22:05:05", "Starting", "Category: Guider, Item: Dither"),
                run("22:05:35", "Finishing", "Category: Guider, Item: Dither"),
                run("22:05:40", "Starting", exposure),
                run("22:10:40", "Finishing", exposure),
                run("22:11:00", "Starting", "Category: Focuser, Item: RunAutofocus"),
                run("22:13:00", "Finishing", "Category: Focuser, Item: RunAutofocus"),
                run("22:13:30", "Starting", exposure),
                run("22:18:30", "Finishing", exposure),
            ).joinToString("\n"),
        )

        val result = Blocker.analyze(LogReader.loadFromPaths(listOf(log), null), current)

        val dither = result.rows.single { it.setting == OverheadDelayKind.DITHER }
        // The gap between the two frames around the dither, 22:05:00 to 22:05:40.
        assertEquals(1, dither.samples)
        // 40 s is the gap from 22:05:00 to 22:05:40, not the 30 s between the dither item's own
        // Starting and Finishing lines.
        assertEquals(40.0, dither.stats.medianSec)
        // One sample is short of the 20 the note asks for, so there is no recommendation and
        // belowThreshold gives the reason.
        assertNull(dither.recommendedMinutes)
        assertEquals("1 samples, fewer than 20", dither.belowThreshold)
        val autofocus = result.rows.single { it.setting == OverheadDelayKind.AUTOFOCUS }
        // 120 s is the autofocus item's own span from 22:11:00 to 22:13:00, not the 170 s gap
        // between the frames around it.
        assertEquals(120.0, autofocus.stats.medianSec)
        // Each action found is listed once, in the order it appears in the log.
        assertEquals(
            listOf(OverheadAction.DITHER, OverheadAction.AUTOFOCUS),
            result.measured.map { it.kind },
        )
    }

    @Test
    fun `a slew row averages only the cells that feed the mean, and recommends from ten moves on`() {
        // Ten moves of 120 s, each in a wide rotated cell.
        val wide = List(10) { 120.0 to SlewCell.WIDE_ROTATED }
        // The zero-second SAME_POINTING pair is left out: samples stays 10, and 120 s gives the
        // 2.0-minute recommendation.
        val row = Blocker.row(OverheadDelayKind.SLEW_CENTER_ROTATE, current, wide + (0.0 to SlewCell.SAME_POINTING))
        assertEquals(10, row.samples)
        assertEquals(2.0, row.recommendedMinutes)
        assertEquals(3.0, row.currentMinutes)

        // Nine moves are one short of ten, so there is no recommendation and the note is the one
        // slewShortfallNote gives for 9.
        val short = Blocker.row(OverheadDelayKind.SLEW_CENTER_ROTATE, current, wide.drop(1))
        assertNull(short.recommendedMinutes)
        assertEquals(Blocker.slewShortfallNote(9), short.belowThreshold)
    }
}
