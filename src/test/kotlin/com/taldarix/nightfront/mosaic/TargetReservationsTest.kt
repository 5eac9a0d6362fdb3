/*
 * Checks that a target's transit reservations produce the one-line summary on its row and the
 * delete prompt, and that removing the target also removes every reservation tied to its targetId.
 * The session from createSession supplies the model. Targets are added with TargetEdits first,
 * then reservations are written with model.edit, so each reservation names a target that already
 * exists.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.ui.ConfirmMessages
import com.taldarix.nightfront.ui.TransitSummary
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class TargetReservationsTest {
    @Test
    fun `a target's next transit is summarized on its row and its reservations go with it when removed`() {
        val tab = createSession()
        val model = tab.model
        TargetEdits.add(tab, TargetConfig(name = "WASP-12", targetId = "w"))
        TargetEdits.add(tab, TargetConfig(name = "M 31", targetId = "m"))
        fun transit(target: String, start: String, end: String) =
            ReservationConfig(targetId = target, windowStartUtc = start, windowEndUtc = end, planetName = "b")
        // transit() leaves kind at its default. Of the three for w, two lie after now and one
        // before it. The m entry has kind visit, so it should outlive the removal of w.
        model.edit { it.copy(reservations = listOf(
            transit("w", "2030-01-01T20:00:00Z", "2030-01-01T21:00:00Z"),
            transit("w", "2030-01-02T20:00:00Z", "2030-01-02T21:00:00Z"),
            transit("w", "2020-01-01T20:00:00Z", "2020-01-01T21:00:00Z"),
            ReservationConfig(kind = "visit", targetId = "m", windowStartUtc = "2030-01-01T20:00:00Z", windowEndUtc = "2030-01-01T21:00:00Z"),
        )) }
        val now = Instant.parse("2025-01-01T00:00:00Z").epochSecond
        // Of w's two future windows, the earlier is shown and the other becomes +1 more. The past
        // one is not counted. The UTC zone is why the times carry a Z suffix.
        assertEquals(
            "Transit reserved · 2030-01-01 20:00–21:00 Z · +1 more",
            TransitSummary.summarize("w", model.reservations, now, ZoneOffset.UTC, false),
        )
        val hosted = model.reservations.orEmpty().filter { it.targetId == "w" }
        // The prompt is built from all of w's reservations, the past one included.
        assertEquals("Delete transit host?", ConfirmMessages.deleteTargetPrompt(hosted))

        TargetEdits.remove(tab, model.targets.first { it.targetId == "w" })
        // Only m's visit remains, so removal drops reservations by targetId and leaves the rest.
        assertEquals(listOf("m"), model.reservations.orEmpty().map { it.targetId })
        assertEquals(listOf("M 31"), model.targets.map { it.name })
    }
}
