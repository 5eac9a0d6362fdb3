/*
 * targetOrder lists active targets before planned ones, and a mosaic appears once under its
 * mosaicId. placeTarget moves an entry to an index and writes the resulting order to
 * session.targetPriorityOrder.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.model.TargetCategory
import com.taldarix.nightfront.mosaic.createSession
import kotlin.test.Test
import kotlin.test.assertEquals

class TargetOrderTest {
    @Test
    fun `a card moved on the Targets page sets the planners' priority order, and a target moved to Active keeps its rank`() {
        val model = createSession().model
        val planned = TargetCategory.PLANNED
        model.edit { it.copy(targets = listOf(
            TargetConfig(name = "C", category = planned), TargetConfig(name = "A"),
            TargetConfig(name = "P1", mosaicId = "m", category = planned), TargetConfig(name = "B"),
            TargetConfig(name = "P2", mosaicId = "m", category = planned),
        )) }
        // P1 and P2 share mosaic m and count once. The active A and B come before the planned C
        // and m.
        assertEquals(listOf("A", "B", "C", "m"), model.targetOrder)
        model.placeTarget("m", 2)
        model.placeTarget("B", 0)
        // m at index 2 gives A, B, m, C, then B at index 0 gives B, A, m, C.
        assertEquals(listOf("B", "A", "m", "C"), model.targetOrder)
        assertEquals(listOf("B", "A", "m", "C"), model.session.targetPriorityOrder)
        model.edit { c -> c.copy(targets = c.targets.map { if (it.name == "C") it.copy(category = TargetCategory.ACTIVE) else it }) }
        // Once C is active it joins the active group after B and A, ahead of the still-planned m.
        assertEquals(listOf("B", "A", "C", "m"), model.targetOrder)
    }
}
