package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * The planner's scoring config.
 *
 * [ruleWeights] re-weights rules by [DispatchRuleWeight.ruleId]; unlisted ids keep their built-in
 * weight. [cloudCeilingPct] is the cloud-cover ceiling (%). [seeingFloor]/[transparencyFloor] are
 * the floors for the seeing and transparency forecasts.
 */
@Serializable
data class DispatchScoringConfig(
    val ruleWeights: List<DispatchRuleWeight> = emptyList(),
    val cloudCeilingPct: Int = 30,
    val seeingFloor: Int = 5,
    val transparencyFloor: Int = 5,
) {
    /** The effective weight for [ruleId]: the override if configured, else [default]. */
    fun weightOf(ruleId: String, default: Int): Int =
        ruleWeights.firstOrNull { it.ruleId == ruleId }?.weight ?: default

    /**
     * Data-class equality, so this is true for any instance whose fields all match the defaults,
     * not only for DEFAULT itself.
     */
    val isDefault: Boolean get() = this == DEFAULT

    companion object {
        val DEFAULT = DispatchScoringConfig()
    }
}
