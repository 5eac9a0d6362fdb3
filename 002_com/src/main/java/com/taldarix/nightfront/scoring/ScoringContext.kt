package com.taldarix.nightfront.scoring

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Target

/**
 * The view of the optimizer environment a [ScoringTerm] needs to score a candidate: the
 * settings, the preference rules, session state (the active [label] and [baseline] for
 * the switch penalty), and cost estimates per plan.
 */
interface ScoringContext {
    /**
     * The terms read their weights, `minExposuresBeforeFilterChange` and `ditherMinutes` from here
     * on every score call.
     */
    val criteria: OptimizationCriteria
    /**
     * PreferenceTerm passes these unchanged to `totalDecoderWeight`.
     */
    val preferenceRules: List<FilterPreferenceRule>
    /** The currently-active filter's label, or null. */
    val label: FilterType?
    /** Whether the session is restricted; only then does the switch penalty apply. */
    val isRestricted: Boolean
    /** Baseline for the switch penalty. */
    val baseline: Long

    /** Cost of [target]'s remaining time under [plan]. */
    fun estimateCost(target: Target, plan: FilterPlan): Double

    /** Variant of [estimateCost] taken against [baseline]. Default: 0. */
    fun estimateCostAfter(target: Target, plan: FilterPlan, baseline: Long): Double = 0.0

    /** Whether [plan] matches the preference rules. */
    fun matchesRules(plan: FilterPlan): Boolean

    val hasMoonMasks: Boolean

    fun isFilterChange(plan: FilterPlan): Boolean

    /** Whether the session is a warm start. Default: false. */
    val isWarmStart: Boolean get() = false
}
