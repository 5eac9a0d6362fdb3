package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scheduler.ScheduleDecoder

/**
 * Moon-restrictiveness term: each candidate's decoder score for its moon requirement on
 * this bin, normalized by the sum over all candidates and weighted by the criteria's
 * `filterMoonRestrictivenessWeight`.
 *
 * On a warm start where some candidate has a positive [ScoringContext.estimateCostAfter],
 * each such candidate's score is scaled by `(cost - after) / cost`, with `cost` from
 * [ScoringContext.estimateCost].
 */
internal class RestrictivenessTerm : ScoringTerm {
    private val label = "moon-restrictiveness"

    /**
     * Captured from the bin in [prepare], because `score` has no access to [BinInfo].
     */
    private var moonPhase = 0.0; private var moonAltitude = 0.0
    private var normalizer = 1e-9
    private var schedule: Target? = null
    private var baseline = 0L
    private var hasPreference = false

    override fun prepare(
        plans: List<IndexedValue<FilterPlan>>, info: BinInfo, schedule: Target, ctx: ScoringContext,
    ) {
        moonPhase = info.moonAgeDays
        moonAltitude = info.moonAltDeg
        // Reset every step so a previous warm-start step cannot leave scaling switched on.
        hasPreference = false
        if (ctx.isWarmStart) {
            this.schedule = schedule
            baseline = maxTotalCost(plans, ctx)
            // Scaling applies only if at least one candidate has a positive after-cost; otherwise
            // every candidate keeps its base score.
            hasPreference = plans.any { ctx.estimateCostAfter(schedule, it.value, baseline) > 0.0 }
        }
        // The sum always uses unscaled base scores, even on a warm start. The floor avoids
        // dividing by zero when the total is zero or below.
        val total = plans.sumOf { baseRestrictiveness(it.value, ctx) }
        normalizer = total.coerceAtLeast(1e-9)
    }

    override fun score(plan: IndexedValue<FilterPlan>, ctx: ScoringContext): Double =
        ctx.criteria.filterMoonRestrictivenessWeight *
            (scorePlan(plan.value, ctx) / normalizer)

    private fun scorePlan(plan: FilterPlan, ctx: ScoringContext): Double {
        if (!hasPreference) return baseRestrictiveness(plan, ctx)
        // [prepare] sets this whenever `hasPreference` is true, so it is non-null here.
        val sched = schedule!!
        val under = ctx.estimateCostAfter(sched, plan, baseline)
        if (under <= 0.0) return baseRestrictiveness(plan, ctx)
        val actual = ctx.estimateCost(sched, plan)
        // Example: a cost of 100 with an after-cost of 40 gives a fraction of 0.6. An after-cost
        // at or above the cost gives 0.
        val fraction = ((actual - under).coerceAtLeast(0.0)) / actual
        return baseRestrictiveness(plan, ctx) * fraction
    }

    /**
     * The decoder's score for [plan]'s moon requirement at this bin; an infinite score
     * maps to 180 so no infinity reaches the sum.
     */
    private fun baseRestrictiveness(plan: FilterPlan, ctx: ScoringContext): Double {
        val noct = ScheduleDecoder.DecoderHelpers
            .scoreAt(plan.moonAvoidance, moonPhase, moonAltitude, ctx.criteria)
        // This keeps one infinite candidate from making the normalizer infinite, which would zero
        // every score.
        return if (noct == Double.POSITIVE_INFINITY) 180.0 else noct
    }
}
