package com.taldarix.nightfront.planning

/**
 * Inputs for one planning run; options stays private to this class.
 */
class PlanRequest(
    val session: ObservationPlan,
    val isAllowPartial: Boolean,
    val targets: Fill,
    val limit: Int,
    val skipClouds: Boolean,
    private val options: TieWin?,
    val extraTargets: Fill,
)
