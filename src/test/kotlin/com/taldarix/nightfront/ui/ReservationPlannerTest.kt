/*
 * Checks that ReservationPlanner builds a reservation within the night, and refuses one that
 * overlaps another reservation. It also checks how an overwrite of the reservations is counted by
 * id and how times given as text parse to epoch seconds.
 */
package com.taldarix.nightfront.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ReservationPlannerTest {
    /**
     * The host "host" is also in the allowed set passed to buildReservation below.
     */
    private fun spec(start: String, end: String) =
        ReservationPlanner.ReservationSpec("r2", "host", LocalDate.of(2026, 3, 1), start, end, true, null, null, false)

    @Test
    fun `a window inside the night is built, and one overlapping another reservation is refused`() {
        // The night of 1 March 2026, 20:00 to 05:00 UTC; another reservation holds 22:00 to 23:00.
        val night = 1772395200L..1772427600L
        // The existing reservation runs from 22:00 (1772402400) to 23:00 (1772406000).
        val other = PlanetWindow("r1", "WASP-12 b", 1772402400L, 1772406000L, null)
        // Starting at 23:00 only touches the other reservation's end, so a time span is built. The
        // end of 01:40 falls on the next day: 1772395200 + 5 h 40 min = 1772415600.
        val touching = ReservationPlanner.buildReservation(spec("23:00", "01:40"), night, ZoneOffset.UTC, setOf("host"), listOf(other))
        assertIs<SessionMarker.TimeSpanMarker>(touching)
        assertEquals(1772406000L, touching.startEpochSec)
        assertEquals(1772415600L, touching.endEpochSec)
        // 22:30 to 23:30 lies partly inside 22:00 to 23:00, so a note explaining the clash comes
        // back instead of a span.
        val overlapping = ReservationPlanner.buildReservation(spec("22:30", "23:30"), night, ZoneOffset.UTC, setOf("host"), listOf(other))
        assertIs<SessionMarker.NoteMarker>(overlapping)
        assertTrue(overlapping.target.message.startsWith("That overlaps the reservation for WASP-12 b "))
    }

    @Test
    fun `an overwrite counts what it adds, edits and deletes by id`() {
        fun config(vararg entries: String) =
            Json.parseToJsonElement("""{"reservations":[${entries.joinToString(",")}]}""") as JsonObject
        val current = config("""{"id":"a"}""", """{"id":"b","note":"x"}""")
        val incoming = config("""{"id":"b","note":"y"}""", """{"id":"c"}""", """{"id":"d"}""")
        // By id, b's note changes, so it counts as edited, and a is missing from the incoming
        // list, so it counts as deleted. Of c and d, only in the incoming list, one counts as
        // added when the set {a, d} is passed.
        assertEquals(ReservationOverwriteImpact(added = 1, edited = 1, deleted = 1), ReservationPlanner.countChanges(current, incoming, setOf("a", "d")))
        // Text that is not a time gives null instead of an exception.
        assertEquals(null, ReservationPlanner.parseEpochSeconds("not a time"))
        assertEquals(1772395200L, ReservationPlanner.parseEpochSeconds("2026-03-01T20:00:00Z"))
    }
}
