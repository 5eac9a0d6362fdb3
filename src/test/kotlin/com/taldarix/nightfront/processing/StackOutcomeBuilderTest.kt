/*
 * Checks describeTally, which turns one IntegrationRow into the frames and exposure cells of the
 * stacking log, and sumTallies, which adds rows into a total.
 */
package com.taldarix.nightfront.processing

import kotlin.test.Test
import kotlin.test.assertEquals

class StackOutcomeBuilderTest {
    /**
     * The parameters are ok, frame count, frames of uncertain outcome, frames of unknown exposure,
     * seconds, and whether the figures came from the master.
     */
    private fun row(ok: Boolean = true, n: Int = 0, uncertain: Int = 0, unknown: Int = 0, s: Double = 0.0, master: Boolean = false) =
        IntegrationRow("M31", "Ha", ok, n, uncertain, unknown, s, master)

    @Test
    fun `a tally reads failed, unknown, from the master, or a total with what it could not count`() {
        assertEquals("—" to "**failed**", describeTally(row(ok = false, n = 5)))
        assertEquals("unknown" to "unknown — 2 frames of uncertain outcome", describeTally(row(uncertain = 2)))
        assertEquals("11" to "1.5 h (from the master)", describeTally(row(n = 11, s = 5400.0, master = true)))
        // 1800 s prints as 30 min, marked "at least" because the unknown and uncertain frames add
        // time that was not counted.
        assertEquals("10" to "at least 30 min + 1 frame of unknown exposure + 2 frames of uncertain outcome",
            describeTally(row(n = 10, uncertain = 2, unknown = 1, s = 1800.0)))
        val sum = sumTallies(listOf(row(n = 4, s = 1200.0), row(ok = false, n = 2, uncertain = 1, s = 600.0)), "all")
        // Every row is summed, failed ones included: 4+2 frames, 1 uncertain, and 1200+600 = 1800
        // s, with the total marked ok.
        assertEquals(IntegrationRow("", "all", true, 6, 1, 0, 1800.0), sum)
        assertEquals("unknown — no frame ledger was recorded", Provenance.Unknown.description())
    }
}
