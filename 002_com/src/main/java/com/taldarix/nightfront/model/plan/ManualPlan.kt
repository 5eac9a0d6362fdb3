package com.taldarix.nightfront.model.plan

import kotlinx.serialization.Serializable

/** The manually ordered night. */
@Serializable
data class ManualPlan(val blocks: List<ManualBlock> = emptyList()) {
    /** @return a copy with the blocks ordered by start time. */
    fun sortedByStart(): ManualPlan = ManualPlan(blocks.sortedBy { it.startEpochSec })

    companion object {
        /** Revision of the saved plan layout, stamped on each plan variant. */
        const val STABLE_SIZE: Int = 1
    }
}
