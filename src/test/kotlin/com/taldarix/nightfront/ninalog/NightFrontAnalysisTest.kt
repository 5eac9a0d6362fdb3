/*
 * Checks Comparison's rotator tests and how NightFrontAnalysis counts switches between rotate and
 * re-slew centring rounds.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NightFrontAnalysisTest {
    private val at = LocalDateTime.of(2026, 7, 21, 23, 0)

    private fun round(index: Int, kind: CentringRoundKind) =
        CentringRound(index, at, at.plusSeconds(30), kind, emptyList(), 0, true, null, null)

    @Test
    fun `a long-way rotator move is told from a fine one by its travel and its axial target`() {
        // 178° of travel to an angle 2° away mod 180 is the long way round.
        assertTrue(Comparison.isMeridianFlip(RotatorMove(1, at, 10.0, 188.0, 178.0, 0.1)))
        // 2° of travel to an angle 2° away is a fine move, not a flip.
        assertFalse(Comparison.isMeridianFlip(RotatorMove(2, at, 10.0, 12.0, 2.0, 0.1)))
        // 10° and 175° are 165° apart, which is 15° on an axis taken mod 180.
        assertEquals(15.0, Comparison.axialDistance(10.0, 175.0))
    }

    @Test
    fun `alternating rotate and re-slew rounds count the switches less one`() {
        // After FIRST_MOVE the kinds switch three times, and countAlternations gives 2.
        val kinds = listOf(
            CentringRoundKind.FIRST_MOVE, CentringRoundKind.ROTATE, CentringRoundKind.RESLEW,
            CentringRoundKind.ROTATE, CentringRoundKind.RESLEW,
        )
        val anatomy = CentringAnatomy(
            at, at.plusMinutes(3), at.toLocalDate(), "M31", 90.0, SpanOutcome.FINISHED, null, false,
            2, 2, 4, 0, kinds.mapIndexed { i, k -> round(i, k) }, null, null, null, emptyList(), emptyList(),
        )
        assertEquals(2, NightFrontAnalysis.countAlternations(anatomy))
    }
}
