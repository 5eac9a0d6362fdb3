/*
 * Serializable result for one group and filter, holding an ok flag, optional error text and frame
 * counts.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so encoded data that lacks them still decodes.
 */
@Serializable
data class MasterResult(
    val group: String,
    val filter: String,
    val output: String,
    val ok: Boolean,
    val declaredFrameCount: Int,
    val error: String?,
    val declaredFromIndex: Int? = null,
    val stackedFrameCount: Int? = null,
    val livetimeSec: Double? = null,
)
