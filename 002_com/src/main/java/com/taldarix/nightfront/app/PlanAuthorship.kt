package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Authorship metadata attached to an exported plan: who authored it, the optional plan name and
 * strategy id, and the UTC export timestamp.
 */
@Serializable
data class PlanAuthorship(
    val authoredBy: PlanAuthor,
    val planName: String? = null,
    val strategyId: String? = null,
    val exportedAtUtc: String,
) {
    /**
     * Left empty so that extension functions can be declared on it and called on the type name.
     */
    companion object
}
