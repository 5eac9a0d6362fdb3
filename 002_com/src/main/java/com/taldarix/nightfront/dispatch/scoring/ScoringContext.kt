package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.DispatchScoringConfig
import com.taldarix.nightfront.model.ImagingBlock
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.SequenceScheduler
import com.taldarix.nightfront.planning.generation.PlanGenerationContext
import com.taldarix.nightfront.scoring.adjustedCost
import java.time.ZoneId
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * A helper that wraps live [SequenceScheduler] and [PlanGenerationContext] state for criterion implementations.
 */
class ScoringContext(
    private val scheduler: SequenceScheduler,
    private val planContext: PlanGenerationContext,
    /** The weights/ceilings in effect for this run. */
    val config: DispatchScoringConfig,
) {
    val session: ImagingSession get() = planContext.session
    val zone: ZoneId = resolveZoneId(session.location)

    /**
     * Stays at -1 until the first reset.
     */
    private var currentStep: Int = -1

    /** The imaging window currently being dispatched. */
    lateinit var currentWindow: BinInfo
        /**
         * Only reset assigns this, so calling filtersFor before the first reset throws
         * UninitializedPropertyAccessException.
         */
        private set

    /**
     * These per-target caches only hold for one window; reset clears them so values from one
     * window never leak into the next.
     */
    private val windowsByTarget: MutableMap<Target, List<BinInfo>> = newIdentityMap()
    private val timeByTarget: MutableMap<Target, Long> = newIdentityMap()
    private val scoreByTarget: MutableMap<Target, Double> = newIdentityMap()

    /** Target name -> position in the session's target priority order. */
    val indexByName: Map<String, Int> = HashMap<String, Int>().apply {
        // After distinct each name appears once, so [A, B, A, C] maps to A=0, B=1, C=2.
        session.targetPriorityOrder.distinct().forEachIndexed { index, name -> put(name, index) }
    }

    val criteria: OptimizationCriteria get() = session.criteria
    /**
     * Read from the scheduler on every access and never cached.
     */
    val windowStart: Long get() = scheduler.windowStart()

    /** Starts a new scoring round for [window] and clears the per-target caches. */
    fun reset(step: Int, window: BinInfo) {
        currentStep = step
        currentWindow = window
        windowsByTarget.clear()
        timeByTarget.clear()
        scoreByTarget.clear()
    }

    fun weightOf(criterion: ScoringCriterion): Int = config.weightOf(criterion.identifier, criterion.weight)

    fun timeFor(target: Target): Long = timeByTarget.getOrPut(target) { scheduler.scheduledSeconds(target) }

    fun windowsFor(target: Target): List<BinInfo> = windowsByTarget.getOrPut(target) { scheduler.upcomingBins(target) }

    /** Average completion across the active filters. */
    fun filterScore(target: Target): Double = scoreByTarget.getOrPut(target) {
        val activeFilters = target.filters.filter { plan -> scheduler.matchesRules(plan) }
        // With no active filters the score is 0. Otherwise it is the mean of 1 - cost, clamped to
        // 0..1: costs 0.2 and 0.6 give (0.8 + 0.4) / 2 = 0.6.
        if (activeFilters.isEmpty()) 0.0
        else (activeFilters.sumOf { plan -> 1.0 - adjustedCost(plan, scheduler.estimateCost(target, plan)) } /
                activeFilters.size).coerceIn(0.0, 1.0)
    }

    /** Minimum time to stay on a target: its minimum imaging time, but at least 15 minutes. */
    fun minimumWindowSeconds(target: Target): Long =
        (target.minimumImagingTimeMinutes * 60L).coerceAtLeast(15 * 60L)

    /** The valid imaging blocks for [target] in the current window. */
    fun filtersFor(target: Target): List<ImagingBlock> =
        currentWindow.validBlocks.filter { block -> block.target === target }

    fun sameNameTargets(target: Target): List<Target> {
        // A target without a mosaicId has no siblings. The identity check keeps the target itself
        // out of the result.
        val id = target.mosaicId ?: return emptyList()
        return session.targets.filter { other -> other !== target && other.mosaicId == id }
    }

    /** The target of the last imaging or reserved slot whose time is at or after the scheduler's current time. */
    fun findLastImagingTarget(): Target? {
        val now = scheduler.cursor()
        // Takes the last match in the order of slots(). Returns null when no imaging or reserved
        // slot starts at or after now.
        return scheduler.slots()
            .lastOrNull { slot -> (slot.type == SlotType.IMAGING || slot.type == SlotType.RESERVED) && slot.startEpochSec >= now }
            ?.target
    }
}
