package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.PlanBuilder
import com.taldarix.nightfront.scheduler.SequenceScheduler
import com.taldarix.nightfront.planning.generation.PlanGenerationContext
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * A [PlanBuilder] that scores every target that is up this window using [ScoringCriteria] and
 * starts with the highest scoring one.
 */
class ScoredTargetPicker(
    private val scheduler: SequenceScheduler,
    private val planContext: PlanGenerationContext,
    private val scoringContext: ScoringContext,
) : PlanBuilder {
    private val groupIndex: MutableMap<Target, Int> = newIdentityMap()

    init {
        // Session order is the final tie-break. Targets missing from the session sort last through
        // Int.MAX_VALUE.
        planContext.session.targets.forEachIndexed { index, target -> groupIndex[target] = index }
    }

    /** Same list and step -> same ranking, so cache a single ranking instead of rebuilding it per slot. */
    private var lastList: List<Target>? = null
    private var lastStep: Int = -1
    private var ranking: List<Target> = emptyList()

    override fun build(index: Int, step: Int, window: BinInfo, list: List<Target>): Target {
        // The list is compared by identity, so an equal but newly built list still causes a
        // rebuild.
        if (lastList !== list || lastStep != step) {
            ranking = rank(step, window, list)
            lastList = list
            lastStep = step
        }
        // index must be below the size of the ranked list.
        return ranking[index]
    }

    override fun build(index: Int, window: BinInfo): Target? {
        val assigned = scheduler.currentTarget()

        // Stay on the assigned target until it has reached its minimum window.
        if (assigned != null) {
            val minimumWindow = scoringContext.minimumWindowSeconds(assigned)
            if (scheduler.elapsedSec() < minimumWindow) return assigned
            // A target that already has some time, but less than its minimum, also stays on.
            if (scheduler.scheduledSeconds(assigned) in 1..<minimumWindow) return assigned
        }

        val up = scheduler.binsFor(window)
        val candidates = up.filter { it === assigned || scheduler.hasEnoughTime(it) }
            .ifEmpty { up }

        // index goes into rank as the step, so the scoring context is reset for this window before
        // scoring.
        return rank(index, window, candidates).firstOrNull()
    }

    /**
     * Prioritise in this order:
     *  1. criteria score
     *  2. priority
     *  3. filter completion
     *  4. target order
     */
    private fun rank(index: Int, window: BinInfo, list: List<Target>): List<Target> {
        // The reset must come before scoring, so the cached windows, times and filter scores
        // belong to this window.
        scoringContext.reset(index, window)

        val scores: MutableMap<Target, Double> = newIdentityMap()
        list.forEach { target -> scores[target] = ScoringCriteria.totalScore(target, scoringContext) }

        // The highest score comes first. A target without a score counts as 0.
        val byScore = compareByDescending<Target> { scores[it] ?: 0.0 }
        val byPriority = byScore.then(planContext.priority)
        val byFilterScore = Comparator<Target> { a, b ->
            val scoreCompare = byPriority.compare(a, b)
            if (scoreCompare != 0) scoreCompare
            else (scoringContext.filterScore(a) compareTo scoringContext.filterScore(b))
        }
        // Then target order as the final, fully deterministic tie-break.
        return list.sortedWith(byFilterScore.then(compareBy { groupIndex[it] ?: Int.MAX_VALUE }))
    }
}
