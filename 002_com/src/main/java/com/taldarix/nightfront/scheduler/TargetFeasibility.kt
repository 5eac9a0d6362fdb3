package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.Target

/**
 * @param longestUninterruptedFeasibleSec the longest uninterrupted feasible runs, in
 *   seconds. When empty, [isFeasibleLongEnough] skips its check.
 * @param feasibleSecondsByNight per-night feasible count, in seconds.
 */
data class TargetFeasibility(
    val target: Target,
    val filters: List<FilterFeasibility>,
    val longestUninterruptedFeasibleSec: List<Long>,
    val feasibleSecondsByNight: List<Long>,
) {
    /** True when at least one filter is not [FilterFeasibility.hasNoSlots]. */
    val anyFilterComplete: Boolean get() = filters.any { !it.hasNoSlots() }

    /** True when at least one filter has no slots or has an unfilled night. */
    val anyFilterDoneOrSkipped: Boolean
        get() = filters.any { it.hasNoSlots() || it.hasUnfilledNight() }

    /**
     * True when the longest uninterrupted feasible run is at least
     * [Target.minimumImagingTimeMinutes] long, or when the target's plan total, less
     * the slots of switched-off filters, does not exceed that threshold.
     *
     * Returns true (skip this check) when [longestUninterruptedFeasibleSec] is empty.
     */
    fun isFeasibleLongEnough(): Boolean {
        if (longestUninterruptedFeasibleSec.isEmpty()) return true
        // Minutes to seconds: 90 minutes gives a 5400-second threshold.
        val thresholdSec = target.minimumImagingTimeMinutes * 60L
        // Total slots of the filters whose plans are all switched off.
        val switchOverheadSec = filters
            .filter { it.isFullySwitchedOff() }
            .sumOf { it.filterPlan.desiredIntegrationSeconds }
            .toLong()
        // A small enough plan needs no long run: a 6000 total less 1200 switched-off gives 4800,
        // under 5400, so true.
        if (target.filters.sumOf { it.desiredIntegrationSeconds } - switchOverheadSec <= thresholdSec) return true
        // One single run must reach the threshold; shorter runs are never added together.
        return longestUninterruptedFeasibleSec.any { it >= thresholdSec }
    }

    /**
     * Zero when no runs are recorded, since maxOrNull gives null on an empty list.
     */
    val maxUninterruptedFeasibleSec: Long get() = longestUninterruptedFeasibleSec.maxOrNull() ?: 0L
}
