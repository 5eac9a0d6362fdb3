/*
 * Runs one bin walk over a session and records where each pick sat in its bin, using either the
 * fixed or the scored planner. Both public entry points pass a planner factory to generate. That
 * function builds a shared context and fresh selection and lock collections, then gives BinWalker
 * a factory that wraps each planner in a ScoredBinPlanner writing into those collections. The
 * returned record holds the collections, the bin count and the last wrapper's first unfaithful
 * bin.
 */
package com.taldarix.nightfront.dispatch.plan

import com.taldarix.nightfront.model.DispatchScoringConfig
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.scheduling.BinWalker
import com.taldarix.nightfront.scheduling.NightBin
import com.taldarix.nightfront.scheduling.ScheduleContext
import com.taldarix.nightfront.scheduling.Selector
import com.taldarix.nightfront.scheduling.plan.scoring.ScoredPlanner
import com.taldarix.nightfront.scheduling.plan.scoring.ScoringConfigFunction

/**
 * Walks the night bins of an [ImagingSession] and records the picks made at each bin as a
 * [PlanSeedRecord].
 */
object PlanGenerator {

    /** Records the walk driven by the fixed planner. */
    fun generateGreedy(session: ImagingSession, bins: List<NightBin>): PlanSeedRecord =
        generate(session, bins) { s, ctx -> createFixedPlanner(s, ctx) }

    /**
     * Records the walk driven by the scored planner, using the session's dispatch scoring
     * config or the default one.
     */
    fun generateDispatch(session: ImagingSession, bins: List<NightBin>): PlanSeedRecord =
        generate(session, bins) { s, ctx -> createScoredPlanner(session, s, ctx) }

    private fun generate(
        session: ImagingSession,
        bins: List<NightBin>,
        plannerFor: (ScheduleContext, PlanGenerationContext) -> Selector,
    ): PlanSeedRecord {
        // With no bins nothing is walked, so binCount is 0 and firstUnfaithfulBin stays null.
        if (bins.isEmpty()) return PlanSeedRecord(emptyMap(), emptySet(), 0)
        // Linked collections keep insertion order, and every wrapper created during the walk
        // writes into these same instances.
        val selection = LinkedHashMap<Int, Double>()
        val lockStartBins = LinkedHashSet<Int>()
        val ctx = PlanGenerationContext(session, bins, orderByPreference(session.targetPriorityOrder))
        // Only the most recently created wrapper is kept, so firstUnfaithfulBin comes from that
        // wrapper alone, not from earlier ones.
        var lastPlanner: ScoredBinPlanner? = null
        BinWalker.walk(session, bins) { s ->
            createBinPlanner(plannerFor, ctx, session, selection, lockStartBins, s).also { lastPlanner = it }
        }
        return PlanSeedRecord(selection, lockStartBins, bins.size, lastPlanner?.firstUnfaithfulBin)
    }

    /** Position as a fraction of [size], taken at the middle of the slot. */
    fun fraction(position: Int, size: Int): Double = (position + 0.5) / size

    private fun createFixedPlanner(session: ScheduleContext, ctx: PlanGenerationContext): Selector =
        FixedPlanner(session, ctx)

    private fun createScoredPlanner(
        session: ImagingSession,
        seedSession: ScheduleContext,
        ctx: PlanGenerationContext,
    ): Selector {
        // This one config object goes to the scoring function, which also receives the per-walk
        // schedule context.
        val config = session.dispatchScoring ?: DispatchScoringConfig.default()
        return ScoredPlanner(seedSession, ctx, ScoringConfigFunction(seedSession, ctx, config))
    }

    private fun createBinPlanner(
        plannerFor: (ScheduleContext, PlanGenerationContext) -> Selector,
        ctx: PlanGenerationContext,
        session: ImagingSession,
        selection: MutableMap<Int, Double>,
        lockStartBins: MutableSet<Int>,
        seedSession: ScheduleContext,
    ): ScoredBinPlanner =
        ScoredBinPlanner(
            session = seedSession,
            delegate = plannerFor(seedSession, ctx),
            targets = session.targets,
            selection = selection,
            lockStartBins = lockStartBins,
            maxGapHours = session.criteria.maxGapHours,
        )
}
