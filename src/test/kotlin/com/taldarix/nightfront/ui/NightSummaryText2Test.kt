/*
 * Checks the notes and the darkness line that NightSummaryText2 writes for a night. They depend on
 * whether the Safety Monitor state was logged and on when the night's log ends.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.ActivityType
import com.taldarix.nightfront.ninalog.NightTimeline
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NightSummaryText2Test {
    /**
     * The night runs from 20:00 to 05:00 with 600 of Unsafe activity. Only the monitor flag and
     * the end time vary.
     */
    private fun night(monitorLogged: Boolean, end: LocalDateTime) = NightTimeline(
        LocalDate.of(2026, 3, 1), LocalDateTime.of(2026, 3, 1, 20, 0), LocalDateTime.of(2026, 3, 2, 5, 0), end,
        emptyList(), mapOf(ActivityType.UNSAFE to 600.0), 0.0, 0.0, monitorLogged, null, null, null, null,
    )

    @Test
    fun `the night notes and the darkness line follow the night's monitor log and end`() {
        // Without monitor state, the monitor note is the only note.
        assertEquals(
            listOf("No Safety Monitor state in the log, so no Unsafe time is shown."),
            NightSummaryText2.nightNotes(night(false, LocalDateTime.of(2026, 3, 2, 5, 0))),
        )
        // This night's log ends at 01:30, before the 05:00 end.
        val going = night(true, LocalDateTime.of(2026, 3, 2, 1, 30))
        assertEquals(
            listOf("No Observing Conditions readings saved for this night, so there is no readings row."),
            NightSummaryText2.nightNotes(going),
        )
        // An end before 05:00 makes the darkness line say the night is still going.
        assertTrue(NightSummaryText2.darknessLine(going).endsWith("the night is still going"))
    }
}
