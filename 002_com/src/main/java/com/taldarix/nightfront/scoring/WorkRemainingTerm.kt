package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo

/**
 * Work-remaining term: each candidate's remaining cost for the active target
 * ([adjustedCost] of [ScoringContext.estimateCost]), normalized by the sum over all
 * candidates and weighted by the criteria's `filterWorkRemainingWeight`.
 *
 * On a warm start a positive [ScoringContext.estimateCostAfter] is subtracted from the
 * cost first (not below zero).
 */
internal class WorkRemainingTerm : ScoringTerm {
    private val label = "work-remaining"

    private var schedule: Target? = null
    private var normalizer = 1e-9
    private var isWarmStart = false
    private var baseline = 0L

    override fun prepare(
        plans: List<IndexedValue<FilterPlan>>,
        info: BinInfo, schedule: Target, ctx: ScoringContext,
    ) {
        // Stored every step because [remainingCost] reads it; the `!!` there holds only after
        // [prepare].
        this.schedule = schedule
        isWarmStart = ctx.isWarmStart
        // Refreshed only on a warm start; a cold start never reads it.
        if (isWarmStart) baseline = maxTotalCost(plans, ctx)
        val total = plans.sumOf { remainingCost(it.value, ctx) }
        // Summed over adjusted costs, so with positive costs the scores sum to the weight. The
        // floor avoids dividing by zero when every cost is zero.
        normalizer = total.coerceAtLeast(1e-9)
    }

    override fun score(plan: IndexedValue<FilterPlan>, ctx: ScoringContext): Double =
        ctx.criteria.filterWorkRemainingWeight * (remainingCost(plan.value, ctx) / normalizer)

    private fun remainingCost(plan: FilterPlan, ctx: ScoringContext): Double {
        val target = schedule!!
        val coldCost = ctx.estimateCost(target, plan)
        if (!isWarmStart) return adjustedCost(plan, coldCost)
        val afterCost = ctx.estimateCostAfter(target, plan, baseline)
        // Example: a cold cost of 500 with an after-cost of 200 leaves 300. An after-cost at or
        // above the cold cost leaves 0, and a non-positive after-cost gives no credit.
        val credited = if (afterCost > 0.0) (coldCost - afterCost).coerceAtLeast(0.0) else coldCost
        return adjustedCost(plan, credited)
    }
}
