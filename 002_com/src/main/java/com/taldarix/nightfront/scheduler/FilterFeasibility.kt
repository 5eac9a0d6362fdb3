package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.FilterPlan

/** Per-night feasibility of one filter plan. */
data class FilterFeasibility(
    val filterPlan: FilterPlan,
    val nights: List<NightFilterFeasibility>,
) {
    /** Total feasible bins for this filter across all nights; zero means the filter
     * cannot be built at all. */
    fun totalSlots(): Int = nights.sumOf { it.feasibleBins }

    /** True when no night has a feasible bin for this filter. */
    fun hasNoSlots(): Boolean = totalSlots() == 0

    /**
     * True when the filter has feasible bins overall but at least one night
     * contributes none.
     */
    fun hasUnfilledNight(): Boolean = !hasNoSlots() && nights.any { it.feasibleBins == 0 }

    /** Most common reason among the nights with no feasible bins, or [SkipReason.NONE]. */
    fun dominantStatus(): SkipReason {
        // Only nights with no feasible bins count toward the result. With no such nights, the
        // result is NONE.
        val blocked = nights.filter { it.feasibleBins == 0 }
        // Two blocked nights marked SWITCHED_OFF and one with another reason give SWITCHED_OFF.
        return blocked.groupingBy { it.reason }.eachCount().maxByOrNull { it.value }?.key ?: SkipReason.NONE
    }

    /** True when there is at least one night and every night's reason is switched off. */
    fun isFullySwitchedOff(): Boolean =
            nights.isNotEmpty() && nights.all { it.reason == SkipReason.SWITCHED_OFF }
}
