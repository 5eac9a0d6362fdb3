package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.FilterPlan

/**
 * Feasibility state of one filter plan: whether it has demand, plus its moon and
 * feasibility flags.
 */
class FilterWindowState(
    private val filterPlan: FilterPlan,
    private val hasDemand: Boolean,
    val moonOk: List<BooleanArray>,
    val feasible: List<BooleanArray>,
    /** True when the user switched this filter off for planning. */
    val switchedOff: Boolean,
)
