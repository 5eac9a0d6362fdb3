package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.PreferenceCondition

/**
 * Splits preference rules into filter rules ([CriteriaConfig.filterPreferenceRules]) and moon-phase
 * rules ([CriteriaConfig.moonPreferenceRules]).
 */
object PreferenceRuleFilter {
    /** Whether a rule condition is moon-phase-based (else filter-type). */
    fun isMoonPhase(condition: PreferenceCondition): Boolean = condition == PreferenceCondition.MOON

    /**
     * [config] with its rule fields replaced by [rules] partitioned by type, keeping the order of
     * [rules] within each part.
     */
    fun partitionRules(config: CriteriaConfig, rules: List<FilterPreferenceRule>): CriteriaConfig {
        // filter and filterNot use the same predicate, so every rule lands in exactly one list and
        // none is dropped or duplicated.
        val filterRules = rules.filterNot { isMoonPhase(it.condition) }
        val moonRules = rules.filter { isMoonPhase(it.condition) }
        return config.copy(
            filterPreferenceRules = filterRules,
            moonPreferenceRules = moonRules,
        )
    }

    /**
     * [config] with its criteria rules re-partitioned when a moon-phase rule sits among the filter
     * rules or a non-moon rule among the moon rules; otherwise [config] unchanged.
     */
    fun stripMoonRules(config: SessionConfig): SessionConfig {
        val criteria = config.criteria
        val hasMoonFilter = criteria.filterPreferenceRules.any { isMoonPhase(it.condition) }
        // Only checked when no moon rule sits among the filter rules, since either finding alone
        // forces a re-partition.
        val hasNonMoonMoon = !hasMoonFilter &&
                criteria.moonPreferenceRules.any { !isMoonPhase(it.condition) }
        // When both lists already hold only their own kind, the same config is returned and no
        // copy is made.
        if (!hasMoonFilter && !hasNonMoonMoon) return config
        return config.copy(criteria = partitionRules(criteria, criteria.allPreferenceRules))
    }
}
