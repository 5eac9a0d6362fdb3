package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.planning.generation.GreedyTargetPicker
import com.taldarix.nightfront.planning.generation.NameOrdering
import com.taldarix.nightfront.planning.generation.PlanGenerationContext
import kotlin.math.abs

/**
 * The GA-free planning engine.
 *
 * [SequenceScheduler] is the sequence constructor (one deterministic pass); its
 * output is scored by [ScoreCalculator] and wrapped as a degenerate size-1
 * [GaSolveResult].
 */
object NightScheduler {

    /** True when the reservation plan has a window for [nightIndex] (any window when null). */
    fun hasBlocksFor(session: ImagingSession, nightIndex: Int? = null): Boolean =
        session.reservationPlan.walls.any { nightIndex == null || it.nightIndex == nightIndex }

    /**
     * True when the session has no lock runs yet, or when blocks exist for the
     * night and the planner reports a block reason.
     */
    fun isSchedulable(session: ImagingSession, nightIndex: Int?): Boolean =
        session.lockRuns.isEmpty() ||
            (hasBlocksFor(session, nightIndex) && SchedulePlanner.planningBlockReason(session) != null)

    /**
     * A size-1 [GaSolveResult]: plans the time bins, builds one schedule,
     * scores it and returns it as a degenerate size-1 Pareto front with empty
     * stats, carrying the score components on [GaSolveResult.scoring].
     */
    @Throws(InfeasibleScheduleException::class)
    fun schedule(session: ImagingSession, excluded: Set<String>, nightIndex: Int?): GaSolveResult {
        if (!hasBlocksFor(session, nightIndex)) {
            throw InfeasibleScheduleException("No imaging blocks to schedule")
        }

        // Divides System.nanoTime differences into whole milliseconds.
        val sToMs = 1_000_000L
        val t0 = System.nanoTime()

        val nights: SchedulePlanner.PlanningResult =
            SchedulePlanner.planningResult(
                session, ScheduleDecoder.buildBins(session), scoringDisabled = excluded,
            )
        val planningBins = nights.planning
        // Timing covers bin building and planning only, not sequence construction or scoring.
        val precomputeMillis = (System.nanoTime() - t0) / sToMs

        // Bins can all be filtered out even when windows exist, which is a separate infeasible
        // case.
        if (planningBins.isEmpty()) {
            throw InfeasibleScheduleException("No schedulable time bins (check twilight ranges)")
        }

        // Score evaluator over the planning result's scoring data.
        val scoring = ScoreCalculator(session, nights.scoring)
        // One deterministic pass: the greedy picker in session priority order.
        val schedule = PlacementSearch.search(session, planningBins) { scheduler ->
            GreedyTargetPicker(scheduler, PlanGenerationContext(session, planningBins, NameOrdering.orderByNames(session.targetPriorityOrder)))
        }
        val objectives = scoring.evaluateAll(schedule)

        // Non-finite objectives (infinite or NaN) pinned to 0.
        val maxReal = Double.MAX_VALUE
        // abs(x) <= MAX_VALUE is false for both infinities and NaN, so those become 0.0, e.g.
        // [NaN, 3.5] becomes [0.0, 3.5].
        val clean = DoubleArray(objectives.size) { i ->
            if (abs(objectives[i]) <= maxReal) objectives[i] else 0.0
        }

        // At least two objectives are required; clean[0] and clean[1] fill the two front axes.
        val front = listOf(
            ParetoEntry(
                utilization = clean[0],
                quality = clean[1],
                schedule = schedule.copy(fitnessObjectives = clean),
                crowdingDistance = 0.0,
            ),
        )

        return GaSolveResult(
            paretoFront = front,
            utilizationStats = emptyList(),
            qualityStats = emptyList(),
            feasibleWindowSec = scoring.counts,
            maxAchievableBoost = scoring.threshold,
            binCount = planningBins.size,
            precomputeMillis = precomputeMillis,
            scoring = scoring,
            planningBins = planningBins,
            unmaskedBins = nights.unmasked,
        )
    }
}
