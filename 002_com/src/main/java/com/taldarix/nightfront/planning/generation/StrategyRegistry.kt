package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.allocation.strategy.ProportionalStrategy
import com.taldarix.nightfront.dispatch.scoring.DispatchPlanner

/**
 * Registry of every forward-plan strategy the chart can produce and
 * compare on the same dataset.
 */
object StrategyRegistry {
    /**
     * List order is the order strategies are offered and compared.
     */
    val strategies: List<PlanEntry> = listOf(
        GreedyPriorityStrategy,
        ProportionalStrategy,
        DispatchPlanner,
    )

    /** Finds a strategy by its [PlanEntry.key]. */
    fun findStrategy(name: String): PlanEntry? {
        // If identifiers repeat, the earliest entry in the list wins.
        return strategies.firstOrNull { it.key == name }
    }
}
