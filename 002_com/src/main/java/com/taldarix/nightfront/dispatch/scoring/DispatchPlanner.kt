package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.DispatchScoringConfig
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.scheduler.PlacementSearch
import com.taldarix.nightfront.scheduler.PlanBuilder
import com.taldarix.nightfront.scheduler.SequenceScheduler
import com.taldarix.nightfront.compile.ManualPlanBuilder
import com.taldarix.nightfront.planning.generation.PlanEntry
import com.taldarix.nightfront.planning.generation.PlanGenerationContext

/**
 * The dispatch strategy as a plan generator: emulates NINA's Target Scheduler by scoring targets
 * with weighted [ScoringCriterion]s, for comparison with the other planners.
 *
 * The session's own [DispatchScoringConfig] is used when it has one, else the default.
 */
object DispatchPlanner : PlanEntry {
    override val key = "dispatch"
    override val label = "Dispatch"
    override val description = "Emulates NINA's Target Scheduler, for comparison"

    /**
     * Uses the session's own scoring config, falling back to DispatchScoringConfig.DEFAULT when
     * the session has none.
     */
    override fun generate(context: PlanGenerationContext): ManualPlan {
        val config = context.session.dispatchScoring ?: DispatchScoringConfig.DEFAULT
        // The search calls this factory with a SequenceScheduler and expects a PlanBuilder back.
        // Each call builds a fresh picker and ScoringContext, so no scoring state is shared
        // between calls.
        val schedule = PlacementSearch.search(context.session, context.bins) { search ->
            createRun(context, config, search)
        }
        return ManualPlanBuilder.buildPlan(schedule, context.session.twilightRanges)
    }

    /**
     * Builds the scored target picker for one search pass, with its own [ScoringContext].
     */
    private fun createRun(
        context: PlanGenerationContext,
        config: DispatchScoringConfig,
        search: SequenceScheduler,
    ): PlanBuilder {
        // The context and the picker both hold the same search they were built for.
        val scoring = ScoringContext(search, context, config)
        return ScoredTargetPicker(search, context, scoring)
    }
}
