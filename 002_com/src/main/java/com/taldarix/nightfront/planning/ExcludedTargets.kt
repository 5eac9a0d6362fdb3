package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target

/** Targets left out of planning, with the reason. */
class ExcludedTargets(
    private val targets: List<Target>,
    val name: String,
    /** why the group was left out */
    val reason: SkipReason,
)
