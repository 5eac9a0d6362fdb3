package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.plan.PlanVariant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Saved file format for [PlanVariant] collections.
 *
 * - [activeVariantId]: the variant that should be made active, if any.
 * - [scoringMask]: optional scoring mask; only written when it is set.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PlanVariantsFile(
    val savedAtEpochSec: Long,
    val variants: List<PlanVariant>,
    val activeVariantId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val scoringMask: List<String>? = null,
) {
    /**
     * Left empty so that extension functions can be called as PlanVariantsFile.name(); the
     * serialization plugin also adds serializer() to this companion.
     */
    companion object
}
