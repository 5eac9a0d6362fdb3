package com.taldarix.nightfront.planning

/**
 * Inputs for one planning run; [options] tells how a tie with the next group was decided.
 */
class PlanRequest(
    val session: ObservationPlan,
    val isAllowPartial: Boolean,
    val targets: Fill,
    val limit: Int,
    val skipClouds: Boolean,
    val options: TieWin?,
    val extraTargets: Fill,
)
