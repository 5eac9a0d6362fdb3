/*
 * Serializable rule linking a condition and threshold to preferred filters; fields left out decode
 * as AT_LEAST, 5, an empty list and MEDIUM.
 */
package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

@Serializable
data class FilterPreferenceRule(
    val condition: PreferenceCondition,
    val comparator: PreferenceComparator = PreferenceComparator.AT_LEAST,
    val threshold: Int = 5,
    val preferredFilters: List<FilterType> = emptyList(),
    val aggressiveness: PreferenceAggressiveness = PreferenceAggressiveness.MEDIUM
)
