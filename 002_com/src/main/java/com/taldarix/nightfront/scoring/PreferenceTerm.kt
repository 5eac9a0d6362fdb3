/*
 * Scores a candidate by its filter's preference weight under the current bin's conditions. A
 * filter whose weight reaches the HIGH level earns the full 1.0.
 */
package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.PreferenceAggressiveness
import com.taldarix.nightfront.model.PreferenceConditions
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.BinInfo
import com.taldarix.nightfront.scoring2.totalDecoderWeight

/**
 * Preference term: the candidate filter's total decoder weight under the bin's preference
 * conditions, relative to the [PreferenceAggressiveness.HIGH] weight and capped at 1.
 */
internal class PreferenceTerm : ScoringTerm {
    private val label = "preference"

    private var preferenceMap: PreferenceConditions? = null

    override fun prepare(
        plans: List<IndexedValue<FilterPlan>>, info: BinInfo, schedule: Target, ctx: ScoringContext,
    ) {
        // score reads this map with !!, so calling score before prepare throws.
        preferenceMap = info.toConditions()
    }

    override fun score(plan: IndexedValue<FilterPlan>, ctx: ScoringContext): Double {
        val filter = plan.value.filter
        val score = totalDecoderWeight(filter.name, preferenceMap!!, ctx.preferenceRules)
        // Only the top is capped. If the HIGH weight were 4, a weight of 2 gives 0.5 and a weight
        // of 6 gives 1.0.
        return (score / decoderWeight).coerceAtMost(1.0)
    }

    companion object {
        private val decoderWeight = PreferenceAggressiveness.HIGH.decoderWeight
    }
}
