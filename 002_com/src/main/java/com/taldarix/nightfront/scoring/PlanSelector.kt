package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo

/**
 * Decides which candidate filter to capture next for the active target.
 *
 * Stateful across one session: [initialize] seeds it for the rotation, [selectNext]
 * scores one step, [onPlanSelected] accrues per-step state.
 */
interface PlanSelector {

    /** Seeds selector state for a session's candidate plans. */
    fun initialize(plans: List<FilterPlan>)

    /**
     * Returns the best-scoring candidate plan.
     *
     * @param deduped The candidate plans.
     * @param info Bin state.
     * @param schedule The session target.
     * @param ctx Environment: settings, preference rules, session state.
     */
    fun selectNext(
        deduped: List<IndexedValue<FilterPlan>>,
        info: BinInfo,
        schedule: Target,
        ctx: ScoringContext,
    ): IndexedValue<FilterPlan>

    /**
     * `winnerSlot` is the `index` of the returned IndexedValue. RotationDebtTerm uses that index
     * into arrays sized by [initialize], so it is not a position in `deduped`.
     */
    fun onPlanSelected(winnerSlot: Int)
}
