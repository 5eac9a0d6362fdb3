/*
 * Checks NightZoneResolver's local-time handling around the October clock change in Amsterdam, and
 * how it picks a stated offset from parsed NINA logs. A resolver built by ofFixed with only a zone
 * follows that zone's rules. A resolver given a fixed offset applies that offset instead and sees
 * no repeated hour.
 */
package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TabContentTest {
    private val amsterdam = ZoneId.of("Europe/Amsterdam")

    /**
     * A minimal process log whose only varying part is the set of offsets, in minutes, that it
     * stated.
     */
    private fun log(offsetMinutes: Set<Int>) = NinaProcessLog(
        "p", null, LocalDateTime.of(2026, 7, 21, 22, 0), emptyList(), emptyList(), emptyList(), emptyList(),
        emptySet(), offsetMinutes, NinaParseStats(), emptyList(), emptyList(),
    )

    @Test
    fun `the hour that repeats when clocks go back is read earlier, or later after the shift`() {
        val zones = NightZoneResolver.ofFixed(null, amsterdam)
        val repeated = LocalDateTime.of(2026, 10, 25, 2, 30)
        // 02:30 occurs first at UTC+2, giving 00:30Z, and again after the shift at UTC+1, giving
        // 01:30Z.
        assertEquals(Instant.parse("2026-10-25T00:30:00Z"), zones.toInstant(repeated))
        assertEquals(Instant.parse("2026-10-25T01:30:00Z"), zones.toInstant(repeated, true))
        assertEquals(Duration.ofHours(1), zones.ambiguityDuration(repeated))
        assertTrue(zones.spansTransition(LocalDateTime.of(2026, 10, 24, 22, 0), LocalDateTime.of(2026, 10, 25, 5, 0)))
        assertEquals(LocalDateTime.of(2026, 7, 21, 22, 0), zones.localTime(Instant.parse("2026-07-21T20:00:00Z")))
        assertEquals(Duration.ZERO, NightZoneResolver.ofFixed(ZoneOffset.UTC, amsterdam).ambiguityDuration(repeated))
    }

    @Test
    fun `the logs' one stated offset is named, and several stated offsets name none`() {
        val one = NightZoneResolver.fromZoneData(NinaLogParseResult(listOf(log(setOf(180)))), amsterdam)
        assertEquals(ZoneOffset.ofHours(3), one.statedOffset)
        assertTrue(one.hasOverrides)
        assertNull(NightZoneResolver.fromZoneData(NinaLogParseResult(listOf(log(setOf(60, 120)))), amsterdam).statedOffset)
    }
}
