package com.taldarix.nightfront.planning.allocation

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TargetCategory
import com.taldarix.nightfront.model.coverageFraction
import com.taldarix.nightfront.model.seasonal.SeasonalAllocation
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.model.seasonal.SeasonalPlan
import java.time.temporal.ChronoUnit
import com.taldarix.nightfront.collections.newIdentityMap

/**
 * Scores a seasonal plan. `completionWeight` weights how much of each target's total is allocated;
 * `qualityWeight` weights the allocation-weighted night quality. [plannedWeight] scales PLANNED targets
 * (default 1.0 = same weight as other targets). [finishBonusWeight] > 0 rewards finishing a target early in the
 * horizon (0.0 by default). [completionInfluenceWeight] scales a target's weight by its coverage fraction
 * (0.1 = 10% per unit).
 */
class ScoreCalculator(
    private val completionWeight: Double = 0.6,
    private val qualityWeight: Double = 0.4,
    private val plannedWeight: Double = 1.0,
    private val finishBonusWeight: Double = 0.0,
    private val completionInfluenceWeight: Double = 0.0
) {
    fun score(plan: SeasonalPlan): Double {
        // Dropping zero-second allocations lets an empty list stand for "nothing received", so
        // quality never divides by zero.
        val allocAll = plan.allocations.filter { it.allocatedSec > 0.0 }
        val byTarget = allocAll.groupByTo(newIdentityMap<Target, MutableList<SeasonalAllocation>>()) { it.target }

        var num = 0.0
        var den = 0.0
        for (t in plan.horizon.targets) {
            val total = plan.demandSec(t)
            // Targets with no positive total count in neither the numerator nor the denominator.
            if (total <= 0.0) continue
            val allocs = byTarget[t] ?: emptyList()
            val got = allocs.sumOf { it.allocatedSec }
            val completion = (got / total).coerceIn(0.0, 1.0)
            val quality =
                if (allocs.isEmpty()) {
                    0.0
                } else {
                    // This is the quality weighted by allocated time: 3600s at 0.8 and 1800s at
                    // 0.5 give (2880 + 900) / 5400 = 0.7.
                    allocs.sumOf { it.allocatedSec * it.qualityScore } / got
                }
            // Dividing by 1 + finishBonusWeight keeps raw within 0..1 whenever completionWeight +
            // qualityWeight is 1, as with the defaults 0.6 + 0.4.
            val raw = (completionWeight * completion + qualityWeight * quality + finishBonusWeight * finishTiming(plan.horizon, allocs, total)) / (1.0 + finishBonusWeight)
            // With plannedWeight 2.0, influence 0.1 and coverage 0.5, the weight is 2.0 × 1.05 =
            // 2.1.
            val w = (if (plan.horizon.targetStatus(t) == TargetCategory.PLANNED) plannedWeight else 1.0) * (1.0 + completionInfluenceWeight * t.coverageFraction())
            num += raw * w
            den += w
        }
        // A plan with no scorable targets scores 0.0.
        return if (den <= 0.0) {
            0.0
        } else {
            num / den
        }
    }

    /**
     * Reward for finishing a target early: 1.0 when its total is reached on the first night, falling toward 0.0 for
     * later nights. Returns 0.0 if the total was not reached within the horizon or [finishBonusWeight] is 0.
     */
    private fun finishTiming(
        horizon: SeasonalHorizon,
        allocs: List<SeasonalAllocation>,
        total: Double
    ): Double {
        if (finishBonusWeight == 0.0) return 0.0
        var cumulative = 0.0
        for (allocation in allocs.sortedWith(compareBy { it.night })) {
            cumulative += allocation.allocatedSec
            // The 1e-6 tolerance absorbs rounding in the summed seconds.
            if (cumulative >= total - 1e-6) {
                val daysSinceStart = ChronoUnit.DAYS.between(horizon.startDate, allocation.night).toDouble()
                // Finishing on day 6 of 30 nights gives 1 − 6/30 = 0.8. maxOf avoids dividing by
                // zero nights.
                return (1.0 - daysSinceStart / maxOf(horizon.nights, 1)).coerceIn(0.0, 1.0)
            }
        }
        return 0.0
    }

    companion object
}
