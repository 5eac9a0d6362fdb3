package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.Target

/**
 * Per-target filter feasibility across the planning horizon.
 *
 * [longestUninterruptedFeasibleSec] holds the longest uninterrupted feasible run per
 * night; [feasibleSecondsByNight] is the total feasible time per night for the same target.
 */
public data class TargetFeasibility(
   val target: Target,
   val filters: List<FilterFeasibility>,
   val longestUninterruptedFeasibleSec: List<Long>,
   val feasibleSecondsByNight: List<Long>
) {
   /**
    * True when any of the per-filter entries is not met.
    */
   public fun anyFilterUnmet(): Boolean = filters.any { !it.isMet() }

   /**
    * True when any of the per-filter entries is met or has an unmet night.
    */
   public fun anyFilterFlagged(): Boolean = filters.any { it.isMet() || it.hasUnmetNight }

   /**
    * True when there is no per-night data, when the total wished exposure fits within the
    * target's minimum imaging time, or when some night has an uninterrupted feasible run
    * at least that long.
    */
   public fun hasEnoughTime(): Boolean {
      // No per-night data counts as enough time, not as infeasible.
      if (longestUninterruptedFeasibleSec.isEmpty()) return true
      // Minutes become seconds, so 30 minutes gives 1800.
      val minSecs = target.minimumImagingTimeMinutes.toLong() * 60L
      val totalExposureSecs = target.filters.sumOf { it.seconds() }.toLong()
      // When the whole wished exposure fits inside the minimum, no single run needs to reach it.
      if (totalExposureSecs <= minSecs) return true
      return longestUninterruptedFeasibleSec.any { it >= minSecs }
   }

   /**
    * Zero when there are no nights.
    */
   public val longestRunSec: Long get() = longestUninterruptedFeasibleSec.maxOrNull() ?: 0L
}
