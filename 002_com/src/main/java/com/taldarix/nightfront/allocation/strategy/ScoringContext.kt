package com.taldarix.nightfront.allocation.strategy

import com.taldarix.nightfront.collections.newIdentityMap
import com.taldarix.nightfront.model.Target

/** The even split of one night's usable time that [NightAllocator] starts from. */
object ScoringContext {
    /**
     * Splits [window] seconds evenly between the targets of [needs]; a target that needs less
     * than its share gets its need, and what it leaves is split again among the others.
     */
    fun allocate(window: Long, needs: List<Pair<Target, Double>>): Map<Target, Double> {
        val out = newIdentityMap<Target, Double>()
        var left = window.toDouble()
        var open = needs.sortedBy { it.second }
        while (open.isNotEmpty() && left > 0.0) {
            val share = left / open.size
            val (target, need) = open.first()
            if (need > share) {
                for ((t, _) in open) out[t] = share
                return out
            }
            out[target] = need
            left -= need
            open = open.drop(1)
        }
        return out
    }
}
