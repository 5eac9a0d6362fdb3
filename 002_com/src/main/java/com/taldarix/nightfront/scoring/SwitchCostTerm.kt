package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo

/**
 * The cost of leaving the active filter, `baseline / (baseline + minExposures * exposureSeconds)`.
 * Applied only during a restricted session, and only to candidates whose filter
 * differs from the active label (staying is free).
 */
internal class SwitchCostTerm : ScoringTerm {
    private val label = "switch-cost"

    override fun prepare(
        plans: List<IndexedValue<FilterPlan>>, info: BinInfo, schedule: Target, ctx: ScoringContext,
    ) {
        // Nothing to prepare: [switchCost] reads only the context and the candidate.
    }

    override fun score(plan: IndexedValue<FilterPlan>, ctx: ScoringContext): Double =
        -switchCost(plan.value, ctx)

    private fun switchCost(plan: FilterPlan, ctx: ScoringContext): Double {
        // Only a restricted session with an active label pays for a switch.
        if (!ctx.isRestricted) return 0.0
        // Without an active label there is nothing to leave, so every candidate is free.
        val active = ctx.label ?: return 0.0
        // Uses `FilterType.matches`, not string equality, to decide whether the candidate stays on
        // the active filter.
        if (FilterType.matches(plan.filter, active)) return 0.0
        val baseline = ctx.baseline
        // A setting of zero or below counts as one exposure.
        val minExposures = ctx.criteria.minExposuresBeforeFilterChange.coerceAtLeast(1)
        // Time of the minimum run on this candidate.
        val maxCost = minExposures.toLong() * plan.exposureSeconds
        // Example: a baseline of 600 with 3 exposures of 100 s gives 600/900 ≈ 0.67. Longer
        // minimum runs lower the penalty, and a baseline of 0 makes switching free.
        return baseline.toDouble() / (baseline + maxCost)
    }
}
