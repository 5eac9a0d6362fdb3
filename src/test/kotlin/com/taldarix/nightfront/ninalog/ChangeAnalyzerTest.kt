/*
 * Checks that ChangeAnalyzer splits stored samples at a recorded change point. When the era after
 * the change is too thin, the recommendation falls back to the era before it.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ChangeAnalyzerTest {
    /**
     * Positional order is slew, flip, dither and autofocus minutes, matching the named values in
     * BlockerTest.
     */
    private val current = OverheadCurrentValues(3.0, 8.0, 1.0, 4.0)

    /**
     * One stored dither sample for the given day of the month, with its local start two hours
     * ahead of its UTC start.
     */
    private fun dither(day: Int, seconds: Double): StoredSample {
        val night = LocalDate.of(2026, 7, day)
        return StoredSample(
            kind = OverheadAction.DITHER.id, key = "dither|$night", night = night.toString(),
            startLocal = "${night}T23:00:00", startUtc = "${night}T21:00:00Z", durationSec = seconds,
        )
    }

    @Test
    fun `a change with too few samples after it keeps the recommendation of the era before it`() {
        // The config edit of the dither field falls between day 20's sample and day 26's.
        val edit = StoredChangePoint(
            id = "e1", atUtc = "2026-07-25T12:00:00Z", kind = "config-edit",
            subject = OverheadDelayKind.DITHER.fieldName, from = "1", to = "0.5", affects = listOf("dither"),
        )
        // Twenty 60 s dithers come before the edit and three 30 s ones after it.
        val state = NinaLogState.EMPTY.copy(
            samples = (1..20).map { dither(it, 60.0) } + (26..28).map { dither(it, 30.0) },
            changePoints = listOf(edit),
        )

        val timeline = ChangeAnalyzer.buildTimeline(state)
        val rows = ChangeAnalyzer.buildRecommendations(state, current, timeline)

        assertEquals(ChangeKind.CONFIG_EDIT, timeline.single().kind)
        val row = rows.single { it.row.setting == OverheadDelayKind.DITHER }
        // Three samples after the edit are too few, so the row uses the earlier era: 60 s gives
        // 1.0 minute. currentEraSamples still reports the 3.
        assertTrue(row.usedPreviousEra)
        assertEquals(1.0, row.row.recommendedMinutes)
        assertEquals(3, row.currentEraSamples)
        // The slew row has no samples in either era, so its current era stays with its reason.
        val slew = rows.single { it.row.setting == OverheadDelayKind.SLEW_CENTER_ROTATE }
        assertEquals(false, slew.usedPreviousEra)
        assertEquals("0 moves to a new target", slew.row.belowThreshold?.substringBefore(" ("))
    }
}
