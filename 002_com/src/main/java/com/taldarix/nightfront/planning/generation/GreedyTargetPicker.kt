package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.PlanBuilder
import com.taldarix.nightfront.scheduler.SequenceScheduler

/** Greedy target picker: picks the highest-priority target, staying on the assigned one until it has had
 * its minimum window. */
class GreedyTargetPicker(
    private val context: SequenceScheduler,
    private val config: PlanGenerationContext
) : PlanBuilder {

    /**
     * Targets that tie on config.priority are ordered by PlanScoring's comparator over the session
     * targets.
     */
    private val comparator: Comparator<Target> =
        config.priority.then(PlanScoring.comparatorFor(context, config.session.targets))

    // Target -> group index, used when deciding whether to stay on the assigned target.
    private val groupIndexOf: (Target) -> Int = context.indexer()::indexOf

    /**
     * Minimum imaging time in seconds, floored at 15 minutes: 10 min gives 900 s, 30 min gives
     * 1800 s.
     */
    private fun minimumWindowSeconds(target: Target): Long =
        (target.minimumImagingTimeMinutes * 60L).coerceAtLeast(15 * 60L)

    /** Returns the [index]-th target of [list] in priority order. */
    override fun build(index: Int, step: Int, window: BinInfo, list: List<Target>): Target {
        // Sorts the whole list on every call; index must be below list.size or this throws.
        return list.sortedWith(comparator)[index]
    }

    /** Picks the next target for [window]: the highest priority one, unless the assigned target is kept. */
    override fun build(index: Int, window: BinInfo): Target? {
        val assigned = context.currentTarget()

        // Keep the target until it has its minimum window, no matter how good something else looks.
        if (assigned != null && context.elapsedSec() < minimumWindowSeconds(assigned)) {
            return assigned
        }

        // Targets available in this window.
        val list = context.binsFor(window)
        // Prefer the assigned target and eligible ones; fall back to the whole list if there are none.
        val candidates = list.filter { it === assigned || context.hasEnoughTime(it) }
            .ifEmpty { list }

        // The smallest element under the comparator counts as the highest priority; null only when
        // the window has no targets.
        val choice = candidates.minWithOrNull(comparator) ?: return null

        // Keep the assigned target when PlanScoring allows it to carry on.
        return if (PlanScoring.canMerge(
                context, assigned, choice, candidates,
                context.sharedTargets(), groupIndexOf,
                config.session.criteria.mosaicPanelHandoffHours
            )
        ) assigned!! else choice
    }
}
