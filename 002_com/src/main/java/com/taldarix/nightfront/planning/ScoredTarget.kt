package com.taldarix.nightfront.planning

import com.taldarix.nightfront.model.Target

/** A target with its weight and allocation entries. */
class ScoredTarget(
    val target: Target,
    val weight: Double,
    val entries: List<Allocation>,
)
