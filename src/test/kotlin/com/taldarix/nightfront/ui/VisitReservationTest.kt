/*
 * draftFor builds a visit draft for a moving target's card. reserveVisit returns null on success
 * or a refusal message, and reservationsFor lists the target's reservations.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.FilterConfig
import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.mosaic.createSession
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VisitReservationTest {
    @Test
    fun `a visit reserved on a comet's card lands in the config, and one overlapping it is refused`() {
        val model = createSession().model
        val comet = TargetConfig(name = "12P", targetId = "c", motion = MotionConfig(kind = "comet", designation = "12P"),
            filters = listOf(FilterConfig(FilterType.lFilter, exposureSeconds = 60)))
        model.edit { it.copy(targets = listOf(comet)) }
        // useUtc makes the start and end times UTC, so 23:00 becomes a window start at 23:00Z.
        val draft = model.draftFor(comet)!!.copy(date = LocalDate.of(2025, 3, 14), startText = "23:00", endText = "23:30", useUtc = true)
        assertNull(model.reserveVisit(draft))
        val visit = model.reservationsFor(model.targets.single()).single()
        assertEquals("visit", visit.kind)
        assertEquals("2025-03-14T23:00:00Z", visit.windowStartUtc)
        // The exposure comes from the target's L filter of 60 seconds.
        assertEquals(60, visit.exposures?.single()?.exposureSeconds)
        // 23:15 to 23:45 overlaps 23:00 to 23:30 by 15 minutes, so the request is refused.
        assertTrue(model.reserveVisit(draft.copy(startText = "23:15", endText = "23:45"))!!.startsWith("That overlaps the reservation for 12P"))
        // The refused visit adds nothing, so one reservation remains.
        assertEquals(1, model.reservations?.size)
    }
}
