package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo

/**
 * One term of [CompositeSelector]'s score.
 *
 * Scores are additive and **higher = better** (a repelling term returns negative).
 */
interface ScoringTerm {
    /**
     * Once per step, before any [score] call: derive the per-step state (moon
     * factors, normalizers) for the current bin from [info].
     */
    fun prepare(plans: List<IndexedValue<FilterPlan>>, info: BinInfo, schedule: Target, ctx: ScoringContext)

    /**
     * Receives the candidate count when the selector is initialized. Default no-op.
     */
    fun onPlanCountChanged(count: Int) {}

    /**
     * The step selected [winnerSlot]; accrue per-candidate debt. Default no-op.
     */
    fun onPlanSelected(winnerSlot: Int) {}

    /** Additive score of this candidate at the prepared bin. */
    fun score(plan: IndexedValue<FilterPlan>, ctx: ScoringContext): Double
}
