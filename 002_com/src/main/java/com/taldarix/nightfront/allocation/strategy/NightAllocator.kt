package com.taldarix.nightfront.allocation.strategy

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.collections.newIdentityMap
import com.taldarix.nightfront.planning.generation.PlanGenerationContext
import com.taldarix.nightfront.planning.generation.PlanScoring
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.PlanBuilder
import com.taldarix.nightfront.scheduler.SequenceScheduler

/**
 * Per-night allocator. Each night's usable time is split between the targets that can use it
 * ([ScoringContext.allocate]), and targets are then chosen by how far they are from that share.
 *
 * The last target is kept until it has run its minimum imaging time, and after that while it is still
 * owed time and no other available target is needed more urgently. Otherwise the choice follows a
 * fixed comparator: urgently needed targets first, then those below their share scaled by the window
 * fraction, then the session priority, then the received fraction of the share, then the score, and
 * finally the target's position in the session.
 */
class NightAllocator(
    private val state: SequenceScheduler,
    private val context: PlanGenerationContext
) : PlanBuilder {

    /** Each target's position in the session's target list, the last tie-breaker. */
    private val rankByTarget: MutableMap<Target, Int> = newIdentityMap()
    private fun scoreOf(target: Target): Double = PlanScoring.score(state, target)

    /** Seconds allocated to each target for the current night. */
    private var allocationByTarget: MutableMap<Target, Double> = newIdentityMap()

    /** The night index [allocationByTarget] was computed for (−1 before the first computation). */
    private var lastNight = -1

    /** The current night's usable window, in seconds. */
    private var window = 0L

    init {
        // A target listed twice keeps its later position, because each pass overwrites the entry.
        context.session.targets.forEachIndexed { rank, target -> rankByTarget[target] = rank }
    }

    /** Recomputes the per-night allocation when the night changes. */
    private fun recompute(nightIdx: Int) {
        // Repeated calls within one night reuse the cached allocation and window. Only a change of
        // night index recomputes them.
        if (nightIdx == lastNight) return
        lastNight = nightIdx
        // The window is fixed here for the whole night and later divides the remaining span in
        // remainingFraction.
        window = state.totalFrames()

        // What each target can still use tonight: the smaller of its remaining and capacity seconds.
        // Targets with nothing to use are left out of the split.
        val needs = context.session.targets
            .map { target ->
                target to minOf(state.remainingWeight(target), state.planFrames(target).toDouble())
                    .coerceAtLeast(0.0)
            }
            .filter { (_, need) -> need > 0.0 }

        val allocation = newIdentityMap<Target, Double>()
        // Targets that allocate returns nothing for read as zero through allocationOf.
        for ((target, sec) in ScoringContext.allocate(window, needs)) allocation[target] = sec
        allocationByTarget = allocation
    }

    /**
     * Seconds of imaging each target has received since the current night started, summed from the
     * end of the scheduled slots backwards.
     */
    private fun computeRecentLoad(): Map<Target, Double> {
        val load = newIdentityMap<Target, Double>()
        val nightStart = state.windowStart()
        val slots = state.slots()
        // Walks back from the newest slot and stops at the first one that started before the
        // night, so only the trailing run of tonight's slots is counted.
        var i = slots.size - 1
        while (i >= 0) {
            val slot = slots[i]
            if (slot.startEpochSec < nightStart) break
            load[slot.target] = (load[slot.target] ?: 0.0) + slot.durationSeconds
            i--
        }
        return load
    }

    /**
     * Ratio of the span from the cursor to the night's end to the
     * night window, clamped to [0, 1]; 1 when the window is empty.
     */
    private fun remainingFraction(): Double {
        // An empty window returns 1, so the threshold comparator compares against the full
        // allocation.
        if (window <= 0L) return 1.0
        val left = (state.windowStart() + window - state.cursor()).toDouble()
        // For example, 3,600 s left of a 7,200 s window gives 0.5.
        return (left / window).coerceIn(0.0, 1.0)
    }

    /** A target's minimum imaging time in seconds, never less than 15 minutes. */
    private fun minimumImagingSeconds(target: Target): Long =
        maxOf(target.minimumImagingTimeMinutes * 60L, 900L)

    /** The current night's allocated seconds for [target], zero when absent. */
    private fun allocationOf(target: Target): Double = allocationByTarget[target] ?: 0.0

    /** What [target] is still owed tonight: its allocation less the seconds in [needs], never below zero. */
    private fun remainingNeed(target: Target, needs: Map<Target, Double>): Double =
        (allocationOf(target) - (needs[target] ?: 0.0)).coerceAtLeast(0.0)

    /**
     * Whether [target] is still owed time tonight and has less than 1.25 times that amount left to
     * get it in.
     */
    private fun isNeeded(target: Target, needs: Map<Target, Double>): Boolean {
        val remaining = remainingNeed(target, needs)
        if (remaining <= 0.0) return false
        // For example, a target owed 3,600 s is needed when fewer than 4,500 s remain for it.
        return state.scheduledSeconds(target) < remaining * 1.25
    }

    /** Whether another available target for [beat] is needed tonight. */
    private fun hasBetterAlternative(
        target: Target,
        beat: BinInfo,
        needs: Map<Target, Double>
    ): Boolean = state.binsFor(beat).any { alt ->
        alt != target && state.hasEnoughTime(alt) && isNeeded(alt, needs)
    }

    /** The target ordering for the given received-seconds snapshot. */
    private fun buildComparator(needs: Map<Target, Double>): Comparator<Target> {
        val fraction = remainingFraction()
        val need = newIdentityMap<Target, Boolean>()
        // Flags are computed once per comparator rather than on every comparison. Targets outside
        // the session have no flag and sort as not needed.
        for (t in context.session.targets) need[t] = isNeeded(t, needs)

        // Needed targets first, then those below their scaled share, then priority, received fraction,
        // score and session position.
        return FlagComparator(need)
            .then(ThresholdComparator(fraction, needs))
            .then(context.priority)
            .then(RatioComparator(needs))
            .then(ValueComparator())
            .then(RankComparator())
    }

    override fun build(slotIdx: Int, nightIdx: Int, beat: BinInfo, candidates: List<Target>): Target {
        recompute(beat.nightIdx)
        // slotIdx must be below candidates.size, or the index throws.
        return candidates.sortedWith(buildComparator(computeRecentLoad()))[slotIdx]
    }

    override fun build(nightIdx: Int, beat: BinInfo): Target? {
        recompute(beat.nightIdx)
        val needs = computeRecentLoad()
        val last = state.lastTarget()
        if (last != null) {
            // Keep the last target until it has run its minimum imaging time.
            if (state.elapsedSec() < minimumImagingSeconds(last)) return last
            // Keep it while it is still owed time and no other target here is needed.
            if (remainingNeed(last, needs) > 0.0 && !hasBetterAlternative(last, beat, needs)) return last
        }
        val ordered = state.binsFor(beat)
        // The last target stays eligible even when it is unavailable. If nothing qualifies, every
        // target for the beat is considered.
        val available = ordered.filter { t -> t == last || state.hasEnoughTime(t) }.ifEmpty { ordered }
        // Null only when the beat has no targets.
        return available.minWithOrNull(buildComparator(needs))
    }

    /** Orders targets flagged true in [flags] before the others. */
    private class FlagComparator(private val flags: MutableMap<Target, Boolean>) : Comparator<Target> {
        /**
         * A missing flag counts as false.
         */
        override fun compare(a: Target, b: Target): Int =
            compareValues(if (flags[a] == true) 0 else 1, if (flags[b] == true) 0 else 1)
    }

    /**
     * Orders targets whose received seconds are below [fraction] of their allocation ahead of the rest.
     */
    private inner class ThresholdComparator(
        private val fraction: Double,
        private val needs: Map<Target, Double>,
    ) : Comparator<Target> {
        private fun waiting(target: Target): Int {
            val owed = needs[target] ?: 0.0
            // For example, a 3,600 s allocation with fraction 0.5 is waiting below 1,800 s
            // received. A zero allocation is never waiting, because 0 < 0 is false.
            return if (owed < allocationOf(target) * fraction) 0 else 1
        }

        override fun compare(a: Target, b: Target): Int = compareValues(waiting(a), waiting(b))
    }

    /**
     * Orders by the fraction of its own allocation each target has received (`needs / allocation`,
     * lowest first). A target with no allocation this night sorts last.
     */
    private inner class RatioComparator(private val needs: Map<Target, Double>) : Comparator<Target> {
        private fun rank(target: Target): Double {
            val allocation = allocationOf(target)
            // A zero allocation would divide by zero, and MAX_VALUE places such targets after
            // every real ratio.
            if (allocation <= 0.0) return Double.MAX_VALUE
            return (needs[target] ?: 0.0) / allocation
        }

        override fun compare(a: Target, b: Target): Int = compareValues(rank(a), rank(b))
    }

    /** Orders by score, lowest first. */
    private inner class ValueComparator : Comparator<Target> {
        /**
         * The score is recomputed on every comparison.
         */
        override fun compare(a: Target, b: Target): Int = compareValues(scoreOf(a), scoreOf(b))
    }

    /** Orders by position in the session's target list; unknown targets last. */
    private inner class RankComparator : Comparator<Target> {
        override fun compare(a: Target, b: Target): Int =
            compareValues(rankByTarget[a] ?: Int.MAX_VALUE, rankByTarget[b] ?: Int.MAX_VALUE)
    }
}
