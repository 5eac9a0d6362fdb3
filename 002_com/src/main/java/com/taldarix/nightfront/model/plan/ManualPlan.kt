package com.taldarix.nightfront.model.plan

import kotlinx.serialization.Serializable

/** The manually ordered night. */
@Serializable
data class ManualPlan(val blocks: List<ManualBlock> = emptyList()) {
    /** @return a copy with the blocks ordered by start time. */
    fun sortedByStart(): ManualPlan = ManualPlan(blocks.sortedBy { it.startEpochSec })
}
