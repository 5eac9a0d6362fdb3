/*
 * Checks that NightLogReport turns stored dither samples into a badge and a recommendation row.
 * Both offer the logged time in place of the configured one.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NightLogReportTest {
    /**
     * Dither is set at 0.5 minutes, so the logged 1.0 differs from it.
     */
    private val current = OverheadCurrentValues(3.0, 8.0, 0.5, 4.0)

    private fun dither(day: Int): StoredSample {
        val night = LocalDate.of(2026, 7, day)
        return StoredSample(
            kind = OverheadAction.DITHER.id, key = "dither|$night", night = night.toString(),
            startLocal = "${night}T23:00:00", startUtc = "${night}T21:00:00Z", durationSec = 60.0,
        )
    }

    @Test
    fun `the overheads tab offers the logged dither time against the configured one`() {
        // Twenty 60 s dithers are enough for a recommendation, and 60 s gives 1.0 minute.
        val state = NinaLogState.EMPTY.copy(samples = (1..20).map { dither(it) })

        val view = NightLogReport.buildReport(state, current, emptyMap(), ZoneOffset.UTC)

        val badge = view.badges.single { it.setting == OverheadDelayKind.DITHER }
        assertEquals(
            "Dither: logs suggest 1.0 min (typical (median), from 20 dithers, over all the logs read) — now 0.5 min.",
            badge.text,
        )
        // apply carries the recommended minutes to set for the dither field.
        assertEquals(OverheadSetting.SetMinutes(OverheadDelayKind.DITHER, 1.0), badge.apply)
        val row = view.recommendations.rows.single { it.cells.first() == "Dither" }
        assertEquals("Apply", row.applyLabel)
        // Without a sample the slew badge says why and offers nothing to apply.
        assertNull(view.badges.single { it.setting == OverheadDelayKind.SLEW_CENTER_ROTATE }.apply)
        // With nothing recorded in the ledger, there is no ledger note.
        assertNull(view.ledgerNote)
    }
}
