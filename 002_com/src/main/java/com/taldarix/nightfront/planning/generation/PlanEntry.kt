package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.plan.ManualPlan

/** A forward-plan strategy that the chart can produce and compare (see [StrategyRegistry]). */
interface PlanEntry {
    val key: String
    val label: String
    val description: String

    fun generate(context: PlanGenerationContext): ManualPlan
}
