package com.taldarix.nightfront.dispatch.plan

import com.taldarix.nightfront.model.plan.ManualPlan

/** A named manual-plan step. [key] identifies it in lookups. */
interface ManualPlanSource {
    /** Lookup key. */
    val key: String
    /** User-facing step name. */
    val displayName: String
    /** One-line summary. */
    val summary: String
    /** Builds a manual plan from the given generation context. */
    fun buildPlan(context: PlanGenerationContext): ManualPlan
}
