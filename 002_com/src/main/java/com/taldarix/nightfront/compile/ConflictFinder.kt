package com.taldarix.nightfront.compile

import com.taldarix.nightfront.model.ReservationWalls
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan

/**
 * Returns the message for the first block in [plan] not present in
 * [previous] whose timing overlaps a reservation in [walls], or null when
 * every new, moved, or resized block is outside all walls. Unchanged
 * blocks are grandfathered.
 */
fun findFirstConflict(
    plan: ManualPlan,
    previous: ManualPlan,
    walls: ReservationWalls,
): String? {
    // With no walls nothing can conflict, so the plan is not scanned.
    if (walls.isEmpty()) return null
    // Set membership uses ManualBlock equality, so any changed block counts as new.
    val previousBlocks: HashSet<ManualBlock> = previous.blocks.toHashSet()
    return plan.blocks
        .asSequence()
        .filter { it !in previousBlocks }
        .firstNotNullOfOrNull { walls.conflictMessage(it.startEpochSec, it.endEpochSec) }
}
