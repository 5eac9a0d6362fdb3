package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.plan.PlanVariant
import kotlinx.serialization.Serializable

/**
 * The persisted shape for the plan-variant working set, together with the
 * id of the variant that was active when it was saved.
 */
@Serializable
data class PlanVariantsFile(
    val savedAtEpochSec: Long,
    val variants: List<PlanVariant>,
    val activeVariantId: String? = null,
)
