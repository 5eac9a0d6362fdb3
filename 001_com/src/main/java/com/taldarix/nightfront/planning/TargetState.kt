package com.taldarix.nightfront.planning

/**
 * A target as the current plan holds it: its [mask], two flags, an [index], and an
 * optional [gate].
 */
class TargetState(
    val target: PlanTarget,
    val enabled: Boolean,
    val mask: Fill,
    val index: Int,
    val locked: Boolean,
    private val gate: TieWin?,
)
