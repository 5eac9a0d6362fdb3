package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.SequenceScheduler
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * Scoring used to order candidates during plan generation. Grouped
 * targets score by utilization, all others by load factor.
 */
object PlanScoring {
    /** Orders targets by [score] ascending, then by their position in
     *  [list]; targets not in [list] sort last. */
    fun comparatorFor(session: SequenceScheduler, list: List<Target>): Comparator<Target> {
        // If a target appears twice in list, put overwrites, so its later position is its rank.
        val rank = newIdentityMap<Target, Int>()
        for (i in list.indices) {
            rank.put(list[i], i)
        }
        val score = Comparator<Target> { a, b ->
            compareValues(score(session, a), score(session, b))
        }
        // Equal scores fall back to list position. Targets missing from list get Int.MAX_VALUE and
        // sort after all listed ones.
        return Comparator { a, b ->
            val s = score.compare(a, b)
            if (s != 0) {
                s
            } else compareValues(rank.getOrDefault(a, Int.MAX_VALUE), rank.getOrDefault(b, Int.MAX_VALUE))
        }
    }

    /**
     * Load factor for a target:
     *
     * `1 - unused_seconds / (base_seconds + filter_seconds)`,
     * or 1.0 when the denominator is not positive.
     */
    fun loadFactor(session: SequenceScheduler, target: Target): Double {
        var filterSeconds = 0
        for (f in target.filters) {
            // Only filters that match the session rules add seconds.
            filterSeconds += if (session.matchesRules(f)) f.desiredIntegrationSeconds else 0
        }
        val accessibleSeconds = session.planFrames(target)
        val total = accessibleSeconds + filterSeconds
        // Guards the division. Example: base 3000 plus filters 1000 with 1000 unused gives 1 -
        // 1000 / 4000 = 0.75.
        if (total <= 0) return 1.0
        val predictedGap = session.scheduledSeconds(target)
        return 1.0 - predictedGap.toDouble() / total.toDouble()
    }

    /** Score used to compare candidates: [utilization] for grouped
     *  targets, [loadFactor] for all others. */
    fun score(session: SequenceScheduler, target: Target): Double {
        return if (session.sharedTargets().contains(target)) {
            utilization(session, target)
        } else {
            loadFactor(session, target)
        }
    }

    /**
     * [weightOf] divided by [capacityOf], or 1.0 when the capacity is
     * not positive.
     */
    fun utilization(session: SequenceScheduler, target: Target): Double {
        val cap = capacityOf(session, target)
        // Guards the division when a target has no base or filter seconds.
        if (cap <= 0.0) return 1.0
        return weightOf(session, target) / cap
    }

    /**
     * Seconds of the target's matching filters plus its overhead
     * seconds.
     */
    fun weightOf(session: SequenceScheduler, target: Target): Double {
        var filterSeconds = 0
        for (f in target.filters) {
            filterSeconds += if (session.matchesRules(f)) f.desiredIntegrationSeconds else 0
        }
        return filterSeconds + session.estimateSlew(session.lastTarget(), target).toDouble()
    }

    /**
     * Base seconds plus seconds of the target's matching filters.
     */
    fun capacityOf(session: SequenceScheduler, target: Target): Double {
        val accessibleSeconds = session.planFrames(target)
        var filterSeconds = 0
        for (f in target.filters) {
            filterSeconds += if (session.matchesRules(f)) f.desiredIntegrationSeconds else 0
        }
        return (accessibleSeconds + filterSeconds).toDouble()
    }

    /**
     * Whether [fallback] may take the place of [candidate]. Requires a
     * positive [threshold], a distinct fallback, both targets grouped
     * and in the same group, and the fallback present in [list]. The
     * fallback's weight, scaled by the candidate's capacity relative to
     * its own, may then exceed the candidate's weight by at most
     * [threshold] hours.
     */
    fun canMerge(
        session: SequenceScheduler,
        fallback: Target?,
        candidate: Target,
        list: List<Target>,
        groupMembers: Set<Target>,
        groupIndexOf: (Target) -> Int,
        threshold: Double,
    ): Boolean {
        if (threshold <= 0.0) return false
        if (fallback == null || fallback === candidate) return false
        // Both targets must be group members; ungrouped targets never merge.
        if (!groupMembers.contains(fallback) || !groupMembers.contains(candidate)) {
            return false
        }
        if (groupIndexOf(fallback) != groupIndexOf(candidate)) return false
        if (list.none { it === fallback }) return false

        val fallbackCap = capacityOf(session, fallback)
        val candidateCap = capacityOf(session, candidate)
        // Scales the fallback's weight to the candidate's capacity. Example: weight 1800 at
        // capacity 3600, candidate capacity 7200, gives 3600.
        val normalizedFillerSeconds = if (fallbackCap > 0.0) {
            weightOf(session, fallback) * (candidateCap / fallbackCap)
        } else {
            // A fallback with no positive capacity is counted as filling the candidate's whole
            // capacity.
            candidateCap
        }
        // Threshold is in hours. Example: 3600 normalized minus candidate weight 1000 is 2600,
        // within threshold 1.0 (3600 seconds).
        return normalizedFillerSeconds - weightOf(session, candidate) <= threshold * 3600.0
    }
}
