package com.taldarix.nightfront.model.plan

import kotlinx.serialization.Serializable

/**
 * A saved plan: the whole [ManualPlan] together with its identity and provenance.
 *
 * @property plan The whole [ManualPlan].
 * @property origin How this variant came to exist.
 * @property createdAtUtc Save time, in UTC.
 * @property editedSinceGenerated Whether the plan was edited after it was generated.
 *   False unless set.
 */
@Serializable
data class PlanVariant(
    val id: String,
    val name: String,
    val plan: ManualPlan,
    val origin: PlanOrigin,
    val createdAtUtc: String,
    val editedSinceGenerated: Boolean = false,
)
