package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.PlanBuilder
import com.taldarix.nightfront.scheduler.SequenceScheduler
import com.taldarix.nightfront.scheduler.pickCandidate
import com.taldarix.nightfront.scheduler.positionWithCount

/**
 * Wraps a [PlanBuilder], recording the placement ratio of each chosen
 * target and the first slot at which a merge candidate was found.
 */
class PlacementTracker(
    private val session: SequenceScheduler,
    private val delegate: PlanBuilder,
    targets: List<Target>,
    private val ratios: MutableMap<Int, Double>,
    private val indices: MutableSet<Int>,
    private val threshold: Double,
) : PlanBuilder {
    private val useGroups = session.indexer().hasDuplicateIndices
    private val groupIndexOf = session.indexer()::indexOf
    private val priority = PlanScoring.comparatorFor(session, targets)

    /**
     * First slot at which re-picking from the same pool would choose a
     * different target than the one placed, or null.
     */
    var fallbackIndex: Int? = null
        private set

    /**
     * Without groups the ratio is the target's position in the whole list. With groups it uses the
     * position and count from positionWithCount. Null when the target is not
     * found.
     */
    private fun ratioOf(list: List<Target>, target: Target?): Double? {
        if (!useGroups) {
            // Matching is by identity, so an equal but distinct Target object is not found.
            val position = list.indexOfFirst { it === target }
            return if (position >= 0) PlanGenerator.ratio(position, list.size) else null
        }
        val coordinate = positionWithCount(list, target ?: return null, groupIndexOf)
            ?: return null
        return PlanGenerator.ratio(coordinate.first, coordinate.second)
    }

    /**
     * Picks by ratio, then swaps in the session's fallback target when PlanScoring.canMerge allows
     * it.
     */
    private fun chooseTarget(ratio: Double, list: List<Target>): Target? {
        val pick = pickCandidate(
            ratio, list, groupIndexOf, priority,
        )
        val fallback = session.lastTarget()
        if (PlanScoring.canMerge(
                session, fallback, pick, list,
                session.sharedTargets(), groupIndexOf, threshold,
            )
        ) {
            return fallback
        }
        return pick
    }

    override fun build(slot: Int, index: Int, bin: BinInfo, list: List<Target>): Target {
        val target = delegate.build(slot, index, bin, list)
        // The index is recorded even when the delegate places nothing or no ratio can be found.
        indices.add(index)
        ratioOf(list, target)?.let { ratios[index] = it }
        return target
    }

    override fun build(slot: Int, bin: BinInfo): Target? {
        // A slot with no placement records neither a ratio nor a fallback index.
        val target = delegate.build(slot, bin) ?: return null
        val list = session.binsFor(bin)
        val ratio = ratioOf(list, target)
        if (ratio != null) {
            ratios[slot] = ratio
            // With groups enabled, remember the first slot where re-picking
            // from the same pool yields a different target.
            if (useGroups && fallbackIndex == null && chooseTarget(ratio, list) !== target) {
                fallbackIndex = slot
            }
        }
        return target
    }
}
