package com.taldarix.nightfront.model.seasonal

import com.taldarix.nightfront.model.Target
import java.time.LocalDate

/**
 * How the chosen targets' imaging time is divided across the horizon's nights.
 */
data class SeasonalPlan(
    val horizon: SeasonalHorizon,
    val allocations: List<SeasonalAllocation>,
) {
    /** Total seconds the target's filter plans ask for. */
    fun demandSec(target: Target): Double =
        target.filters.sumOf { it.totalSeconds.toDouble() }

    /** Total seconds placed for the target across all nights. */
    fun allocatedSec(target: Target): Double =
        allocations.filter { it.target === target }.sumOf { it.allocatedSec }

    /** Earliest night holding time for the target, or null when none does. */
    fun firstNight(target: Target): LocalDate? =
        allocations
            .filter { it.target === target && it.allocatedSec > 0.0 }
            .minByOrNull { it.night }
            ?.night

    /**
     * Night on which the target's placed time first covers its demand, or null when the
     * demand is empty or never covered.
     */
    fun completionDate(target: Target): LocalDate? {
        val demand = demandSec(target)
        // An empty demand would be met before any night, so it yields null rather than the first
        // night.
        if (demand <= 0.0) return null
        var cumulative = 0.0
        // Sorting by night makes the first night where the running sum crosses the demand the
        // earliest completion; zero allocations add nothing and are skipped.
        for (allocation in allocations
            .filter { it.target === target && it.allocatedSec > 0.0 }
            .sortedBy { it.night }) {
            // Demand 3600 with nights placing 2000 then 1600 completes on the second night.
            cumulative += allocation.allocatedSec
            // Small tolerance absorbs floating-point rounding in the running sum.
            if (cumulative >= demand - 1e-6) return allocation.night
        }
        return null
    }
}
