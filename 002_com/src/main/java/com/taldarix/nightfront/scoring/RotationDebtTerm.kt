package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo
import kotlin.math.pow

/**
 * Rotation-debt term: each selection adds 1 to the winner's debt and halves every other
 * candidate's. A debt `D` contributes the penalty `1 - 0.5^D`, weighted by the criteria's
 * `filterRotationWeight`.
 *
 * When the candidates include both plans that match the preference rules and plans that
 * do not, only matching plans carry debt, and they add `dither / (dither + exposureSeconds)`
 * on top. A restricted session carries no debt.
 */
internal class RotationDebtTerm : ScoringTerm {
    private val label = "rotation-debt"

    private var debtByPlan = DoubleArray(0)
    /** True when, outside a restricted session, some candidates match the rules and some do not. */
    private var isDebtActive = false

    override fun onPlanCountChanged(count: Int) {
        // Replacing the array clears all debt. Its size must exceed every `plan.index` later
        // scored or selected.
        debtByPlan = DoubleArray(count)
    }

    override fun prepare(
        plans: List<IndexedValue<FilterPlan>>, info: BinInfo, schedule: Target, ctx: ScoringContext,
    ) {
        // With candidates that all match, or all fail to match, the rules, debt applies to
        // everyone and the dither ramp is skipped.
        isDebtActive = !ctx.isRestricted &&
            plans.any { ctx.matchesRules(it.value) } &&
            plans.any { !ctx.matchesRules(it.value) }
    }

    override fun score(plan: IndexedValue<FilterPlan>, ctx: ScoringContext): Double =
        -(ctx.criteria.filterRotationWeight * scoreDebt(plan, ctx))

    private fun scoreDebt(plan: IndexedValue<FilterPlan>, ctx: ScoringContext): Double {
        // Restricted session: no debt.
        if (ctx.isRestricted) return 0.0
        // With a mixed candidate set, plans outside the rules carry no debt.
        if (isDebtActive && !ctx.matchesRules(plan.value)) return 0.0

        val d = debtByPlan[plan.index]
        // Example: a debt of 2 gives a penalty of 0.75. One missed selection halves the debt to 1,
        // giving 0.5.
        val base = if (d <= 0) 0.0 else 1.0 - 0.5.pow(d)
        if (!isDebtActive) return base
        // Mixed candidate set: add the dither ramp.
        val dither = ctx.criteria.ditherMinutes * 60.0
        val remainingSeconds = plan.value.exposureSeconds.toDouble()
        // Example: 5 dither minutes is 300 s; with a 300 s exposure this adds 0.5. Shorter
        // exposures add more.
        return base + dither / (dither + remainingSeconds)
    }

    override fun onPlanSelected(winnerSlot: Int) {
        for (i in debtByPlan.indices) {
            // Debt accrues even in a restricted session; `scoreDebt` ignores it there. Halving
            // never reaches zero exactly.
            debtByPlan[i] = if (i == winnerSlot) debtByPlan[i] + 1.0 else debtByPlan[i] * 0.5
        }
    }

    companion object
}
