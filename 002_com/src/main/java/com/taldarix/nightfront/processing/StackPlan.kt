package com.taldarix.nightfront.processing

/** The stack plan. */
data class StackPlan(
    val stacks: List<PlannedStack>,
    /** Frames that are not stackable yet. */
    val needsAttention: List<FrameHeader>,
    val notes: List<String>,
)
