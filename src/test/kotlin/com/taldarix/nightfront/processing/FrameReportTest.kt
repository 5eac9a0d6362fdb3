/*
 * Checks three functions. summarize tallies verdict outcomes per group and filter. diffCounts
 * lists cells whose stored count differs from the verdicts. describeBreach formats a breach.
 */
package com.taldarix.nightfront.processing

import kotlin.test.Test
import kotlin.test.assertEquals

class FrameReportTest {
    private fun verdict(filter: String, outcome: String) = FrameVerdict("l.fits", "M31", filter, outcome)

    @Test
    fun `verdicts are tallied per group and filter, and cells whose persisted count differs are reported`() {
        val verdicts = listOf(
            verdict("Ha", "integrated"), verdict("Ha", "integrated-unconfirmed"), verdict("Ha", "rejected"),
            verdict("Ha", "exploded"), verdict("OIII", "failed"),
        )
        assertEquals(
            listOf(LedgerTally("M31", "Ha", 1, 1, 1, 0, 0, 1), LedgerTally("M31", "OIII", 0, 0, 0, 1, 0, 0)),
            summarize(verdicts),
        )
        // Ha's stored 4 matches its four verdicts and drops out. OIII has 3 against 1, and L, with
        // no verdicts, has 2 against 0.
        assertEquals(
            listOf(FrameLedgerGap("M31", "OIII", 3, 1), FrameLedgerGap("M31", "L", 2, 0)),
            diffCounts(mapOf(("M31" to "Ha") to 4, ("M31" to "OIII") to 3, ("M31" to "L") to 2), verdicts),
        )
        // The breach shows value, limit and median with the unit px.
        assertEquals("FWHM 3.2 px (limit 4.5; median 2.9)", describeBreach(CriterionBreach("fwhm", 3.2, 4.5, 2.9)))
    }
}
