/*
 * Checks the text OffsetMessages gives for TailOffsetRules' verdict on a planned tail offset, and
 * the wording it uses for an offset that was accepted.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.astro.CatalogEntry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OffsetMessagesTest {
    // 3000 × 2000 px at 1.5″: half the diagonal is 2704″.
    private val frame = CatalogEntry.Bounds(3000, 2000, 1.5)

    @Test
    fun `a refused tail offset is worded by its cause, the cap in arcminutes`() {
        // 600″ at 90° lies within the 2704″ cap, so there is no message.
        assertNull(OffsetMessages.validationMessage(TailOffsetRules.evaluatePlan(600.0, 90.0, frame)))
        // 3000″ exceeds the 2704″ cap, which is shown as 45.1′ because 2704 / 60 ≈ 45.07.
        assertEquals(
            "The offset can be at most half the frame's diagonal, 45.1\u2032 on this rig. Nothing was changed.",
            OffsetMessages.validationMessage(TailOffsetRules.evaluatePlan(3000.0, 90.0, frame)),
        )
        // 360° lies outside the range from 0 up to, but not including, 360.
        assertEquals(
            "The angle from the tail must be from 0 up to (not including) 360°. Nothing was changed.",
            OffsetMessages.validationMessage(TailOffsetRules.evaluatePlan(600.0, 360.0, frame)),
        )
        // 390″ divided by 60 gives 6.5′.
        assertEquals(
            "6.5\u2032 from the head, 90° from the tail",
            OffsetMessages.describeOffset(390.0, 90.0),
        )
    }
}
