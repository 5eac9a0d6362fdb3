package com.taldarix.nightfront.dispatch.plan

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduling.ScheduleContext
import com.taldarix.nightfront.collections.newIdentityMap

/** Priority ordering and swap checks used while recording plan seeds. */
internal object PlanScoring {

    /**
     * Orders targets by [coverage], then by their position in [pool]; targets not in [pool]
     * come last.
     */
    fun buildPriorityComparator(session: ScheduleContext, pool: List<Target>): Comparator<Target> {
        // Keyed by identity, so equal but distinct targets each keep their own index.
        val seedOrder: MutableMap<Target, Int> = newIdentityMap()
        for ((index, target) in pool.withIndex()) {
            seedOrder[target] = index
        }
        // Lower coverage sorts first, so less complete targets come ahead.
        val coverage = compareBy<Target> { coverage(session, it) }
        return Comparator { left, right ->
            val byCoverage = coverage.compare(left, right)
            if (byCoverage != 0) {
                byCoverage
            } else {
                // Targets missing from the pool share Int.MAX_VALUE and so compare equal to each
                // other.
                val l = seedOrder[left] ?: Int.MAX_VALUE
                val r = seedOrder[right] ?: Int.MAX_VALUE
                l.compareTo(r)
            }
        }
    }

    // Fraction of the target's wanted subs no longer remaining; 1.0 when it wants none.
    fun coverage(session: ScheduleContext, target: Target): Double {
        // E.g. 10 wanted and 4 remaining gives 1.0 - 4 / 10 = 0.6.
        val wanted = target.filters.sumOf { it.wantedSubs }.toDouble()
        // Guards the division; a target wanting nothing ranks as fully covered.
        if (wanted <= 0.0) return 1.0
        return 1.0 - session.remainingSubs(target) / wanted
    }

    /**
     * Whether [chosen] may be taken instead of [candidate]: both are in [eligible] and in the
     * same group, [chosen] is in [pool], and its time is at most [maxSeedGapHours] after the
     * candidate's.
     */
    fun canSwapWithin(
        session: ScheduleContext,
        chosen: Target?,
        candidate: Target,
        pool: List<Target>,
        eligible: Set<Target>,
        groupIndexOf: (Target) -> Int,
        maxSeedGapHours: Double,
    ): Boolean {
        // A non-positive gap turns swapping off.
        if (maxSeedGapHours <= 0.0) return false
        if (chosen == null || chosen === candidate) return false
        if (!eligible.contains(chosen) || !eligible.contains(candidate)) return false
        if (groupIndexOf(chosen) != groupIndexOf(candidate)) return false
        if (pool.none { it === chosen }) return false
        // Hours are converted at 3600 per hour, e.g. 1.5 h gives 5400. Only the upper side is
        // bounded, so an earlier [chosen] always passes.
        return session.timeOf(chosen) - session.timeOf(candidate) <= maxSeedGapHours * 3600.0
    }
}
