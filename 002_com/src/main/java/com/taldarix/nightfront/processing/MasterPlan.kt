package com.taldarix.nightfront.processing

/** The master groups, plus the frames that need attention. */
data class MasterPlan(
    val groups: List<MasterGroup>,
    val needsAttention: List<FrameHeader>,
)
