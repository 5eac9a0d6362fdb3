package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.FilterPlan

/**
 * Diagnostic feasibility of one filter across the session's twilight nights: per night, how many
 * grid bins are truly feasible (altitude AND moon both fine) and why not when zero.
 */
data class FilterFeasibility(
    /** The demand (filter plan) these entries describe. */
    val filterPlan: FilterPlan,
    /** Per-night verdicts in night order. */
    val nights: List<NightFilterFeasibility>,
) {
    /** Total number of feasible bins across all nights. */
    val feasibleCount: Int get() = nights.sumOf { it.feasibleBinCount }

    /** True when no night has a feasible bin. */
    val isEmpty: Boolean get() = feasibleCount == 0

    /** Feasible-but-uneven: this filter will struggle some nights. */
    val hasUnmetNight: Boolean get() = !isEmpty && nights.any { it.feasibleBinCount == 0 }

    /** The most frequent reason across the unmet nights, or [DemandKind.NONE] if none. */
    val dominantReason: DemandKind
        get() = nights
            .filter { it.feasibleBinCount == 0 }
            .groupingBy { it.reason }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
            ?: DemandKind.NONE
}
