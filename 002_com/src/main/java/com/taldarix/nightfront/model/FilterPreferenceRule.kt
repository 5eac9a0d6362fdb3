package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input take these defaults when decoded.
 */
@Serializable
data class FilterPreferenceRule(
    val condition: ConditionType,
    val comparator: Comparison = Comparison.AT_LEAST,
    val threshold: Int = 5,
    val preferredFilters: List<FilterType> = emptyList(),
    val aggressiveness: Aggressiveness = Aggressiveness.MEDIUM
)
