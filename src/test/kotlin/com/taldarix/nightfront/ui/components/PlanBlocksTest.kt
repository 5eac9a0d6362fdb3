/*
 * Tests the plan-editing helpers on two blocks. Read through the assertions, block a runs from
 * 3600 to 5400 s and block b from 7200 to 10800 s.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan
import kotlin.test.Test
import kotlin.test.assertEquals

class PlanBlocksTest {
    private val plan = ManualPlan(
        listOf(
            ManualBlock("a", "M 31", null, 3600, 1800),
            ManualBlock("b", "M 42", null, 7200, 3600),
        ),
    )

    @Test
    fun `a dragged edge snaps to another block's edge nearby, else to the minute`() {
        val edges = edgesExcluding(plan, "b")
        assertEquals(listOf(3600L, 5400L), edges)
        // 5650 is 250 s from a's end, so it snaps to that edge. 6030 is 630 s from the nearest
        // edge, which is too far, so it rounds to the whole minute, 6000.
        assertEquals(5400L, nearestWithin(5650, edges))
        assertEquals(6000L, nearestWithin(6030, edges))
    }

    @Test
    fun `a trimmed block keeps its minimum length and the plan stays sorted by start`() {
        // The end of "a" cannot come closer than 20 minutes to its start.
        val trimmed = trimBlock(plan, "a", minDurationSec = 1200, endEpochSec = 3700)
        // The requested end of 3700 is pushed out to 3600 + 1200 = 4800.
        assertEquals(4800L, trimmed.blocks.first { it.id == "a" }.endEpochSec)
        // Moving b to 0 keeps its 3600 s length and puts it ahead of a, because the blocks stay
        // sorted by start.
        val moved = replaceBlockAt(plan, "b", 0)
        assertEquals(listOf("b", "a"), moved.blocks.map { it.id })
        assertEquals(3600L, moved.blocks.first().durationSec)
    }
}
