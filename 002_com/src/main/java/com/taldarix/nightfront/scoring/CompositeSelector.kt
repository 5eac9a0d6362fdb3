/*
 * Picks the next filter plan by adding up every term's score for each candidate and returning the
 * highest. The expected order is initialize once with the session's plans, then, for each step,
 * selectNext followed by onPlanSelected with the winner's slot. Terms that keep per-plan state see
 * every choice this way.
 */
package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo

// ============================================================================
// COMPOSITE SELECTOR
// ============================================================================

/**
 * Sums the term scores and takes the argmax; on a tie the earlier candidate wins. Terms
 * are prepared once per step and keep their own state through [initialize] / [onPlanSelected].
 */
internal class CompositeSelector(
    private val terms: List<ScoringTerm> = defaultTerms(),
) : PlanSelector {

    override fun initialize(plans: List<FilterPlan>) {
        for (term in terms) term.onPlanCountChanged(plans.size)
    }

    override fun selectNext(
        deduped: List<IndexedValue<FilterPlan>>, info: BinInfo, schedule: Target, ctx: ScoringContext,
    ): IndexedValue<FilterPlan> {
        // Every term is prepared before any score call, because terms read per-step state such as
        // normalizers set here.
        for (term in terms) term.prepare(deduped, info, schedule, ctx)
        // An empty candidate list throws here, so callers must pass at least one plan.
        var best = deduped[0]
        var bestScore = totalScore(best, ctx)
        for (i in 1 until deduped.size) {
            val s = totalScore(deduped[i], ctx)
            if (s > bestScore) { best = deduped[i]; bestScore = s }
        }
        return best
    }

    override fun onPlanSelected(winnerSlot: Int) {
        for (term in terms) term.onPlanSelected(winnerSlot)
    }

    private fun totalScore(plan: IndexedValue<FilterPlan>, ctx: ScoringContext): Double {
        // With no terms every candidate scores 0.0, so the first candidate wins.
        if (terms.isEmpty()) return 0.0
        var total = terms[0].score(plan, ctx)
        for (i in 1 until terms.size) total += terms[i].score(plan, ctx)
        return total
    }

    companion object {
        /** The default term set. */
        fun defaultTerms(): List<ScoringTerm> = listOf(
            WorkRemainingTerm(),
            RestrictivenessTerm(),
            PreferenceTerm(),
            RotationDebtTerm(),
            SwitchCostTerm(),
        )
    }
}
