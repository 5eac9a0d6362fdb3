package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan

/**
 * `minExposuresBeforeFilterChange` (at least 1) times the longest candidate exposure.
 * Shared by the work-remaining and moon-restrictiveness terms.
 */
internal fun maxTotalCost(plans: List<IndexedValue<FilterPlan>>, ctx: ScoringContext): Long {
    // A setting of zero or below still counts as one run, so the result is never below the longest
    // exposure.
    val runs = ctx.criteria.minExposuresBeforeFilterChange.coerceAtLeast(1).toLong()
    // `maxOf` throws on an empty list.
    return runs * plans.maxOf { it.value.exposureSeconds }
}

/**
 * Converts the [raw] cost at the plan's speed, scaled by `1 - overheadFraction` when that
 * is positive. A non-positive speed costs nothing.
 */
internal fun adjustedCost(plan: FilterPlan, raw: Double): Double {
    // One exposure makes one frame of progress.
    val speed = 1.0 / plan.exposureSeconds
    if (speed <= 0.0) return 0.0
    // Example: a 300 s exposure gives speed 1/300, so a raw cost of 6 frames becomes 1800;
    // an `overheadFraction` (the share of frames not accepted) of 0.25 scales that to 1350.
    val runReq = raw / speed
    val discretized = plan.acceptanceRatio
    return runReq * (if (discretized > 0) discretized else 1.0)
}
