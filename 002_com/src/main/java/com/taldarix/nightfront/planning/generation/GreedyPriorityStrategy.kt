/*
 * Builds a plan by running PlacementSearch over the session's bins, with a GreedyTargetPicker
 * choosing targets, then turning the resulting schedule into a ManualPlan using the session's
 * twilight ranges.
 */
package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.scheduler.PlacementSearch
import com.taldarix.nightfront.scheduler.PlanBuilder
import com.taldarix.nightfront.scheduler.SequenceScheduler
import com.taldarix.nightfront.compile.ManualPlanBuilder

/**
 * Always picks the highest priority target first, then the next, and so on.
 */
@Suppress("unused")
object GreedyPriorityStrategy : PlanEntry {
    override val key = "greedy-priority"
    override val label = "Greedy"
    override val description = "Highest priority first, then the next, and so on"

    override fun generate(context: PlanGenerationContext): ManualPlan {
        // The lambda binds a picker to the scheduler the search passes in, because
        // GreedyTargetPicker reads that scheduler's live state, such as the current target and
        // elapsed time.
        val schedule = PlacementSearch.search(context.session, context.bins) { scheduler ->
            createBuilder(context, scheduler)
        }
        return ManualPlanBuilder.buildPlan(schedule, context.session.twilightRanges)
    }

    private fun createBuilder(context: PlanGenerationContext, scheduler: SequenceScheduler): PlanBuilder =
        GreedyTargetPicker(scheduler, context)
}
