package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Describes who authored a plan, under which name and strategy, and when it was exported.
 */
@Serializable
data class PlanAuthorship(
    val authoredBy: Author,
    val planName: String? = null,
    val strategyId: String? = null,
    val exportedAtUtc: String,
)
