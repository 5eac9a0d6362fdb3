/*
 * Registers a plan generator that runs a placement search over the session's bins and turns the
 * resulting schedule into a manual plan. Each scheduler state the search creates is paired with a
 * target chooser built from the same generation context.
 */
package com.taldarix.nightfront.allocation.strategy

import com.taldarix.nightfront.compile.ManualPlanBuilder
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.planning.generation.PlanEntry
import com.taldarix.nightfront.planning.generation.PlanGenerationContext
import com.taldarix.nightfront.scheduler.PlacementSearch
import com.taldarix.nightfront.scheduler.PlanBuilder
import com.taldarix.nightfront.scheduler.SequenceScheduler

/**
 * Plan generator that splits each night's usable time between the targets that can use it, choosing
 * targets with a [NightAllocator].
 */
object ProportionalStrategy : PlanEntry {
    override val key = "proportional"
    override val label = "Proportional"
    override val description = "Each night split evenly between the targets that can use it"

    /**
     * Each call builds a new NightAllocator, so its cached night allocation, window and rank map
     * belong to that one scheduler state only.
     */
    private fun builderFor(ctx: PlanGenerationContext, state: SequenceScheduler): PlanBuilder =
        NightAllocator(state, ctx)

    override fun generate(context: PlanGenerationContext): ManualPlan {
        val schedule = PlacementSearch.search(context.session, context.bins) { state ->
            builderFor(context, state)
        }
        // The session's twilight ranges are passed alongside the schedule when building the final
        // plan.
        return ManualPlanBuilder.buildPlan(schedule, context.session.twilightRanges)
    }
}
