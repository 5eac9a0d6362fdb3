package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NightZoneResolverTest {
    private val amsterdam = ZoneId.of("Europe/Amsterdam")

    private fun log(launch: LocalDateTime, offsetMinutes: Int) = NinaProcessLog(
        "p", null, launch, emptyList(), emptyList(), emptyList(), emptyList(), emptySet(),
        setOf(offsetMinutes), NinaParseStats(), emptyList(), emptyList(),
    )

    @Test
    fun `a night whose logs state an offset is read at it, other nights in the config's zone`() {
        val stated = LocalDateTime.of(2026, 7, 21, 22, 0)
        val zones = NightZoneResolver.fromZoneData(NinaLogParseResult(listOf(log(stated, 180))), amsterdam)
        assertTrue(zones.hasSchedule(stated.toLocalDate()))
        assertEquals(Instant.parse("2026-07-21T19:00:00Z"), zones.toInstant(stated))
        // A night without its own offset follows the zone's summer time (+02:00).
        assertEquals(Instant.parse("2026-07-24T20:00:00Z"), zones.toInstant(LocalDateTime.of(2026, 7, 24, 22, 0)))
        assertEquals(ZoneOffset.ofHours(3), zones.statedOffset)
    }

    @Test
    fun `the hour that repeats when clocks go back is read earlier, or later after the shift`() {
        val zones = NightZoneResolver.ofFixed(null, amsterdam)
        val repeated = LocalDateTime.of(2026, 10, 25, 2, 30)
        assertEquals(Instant.parse("2026-10-25T00:30:00Z"), zones.toInstant(repeated))
        assertEquals(Instant.parse("2026-10-25T01:30:00Z"), zones.toInstant(repeated, afterShift = true))
        assertEquals(Duration.ofHours(1), zones.ambiguityDuration(repeated))
        assertTrue(zones.spansTransition(LocalDateTime.of(2026, 10, 24, 22, 0), LocalDateTime.of(2026, 10, 25, 5, 0)))
        assertEquals(Duration.ZERO, NightZoneResolver.ofFixed(ZoneOffset.UTC, amsterdam).ambiguityDuration(repeated))
    }
}
