/*
 * Serializable result for one input frame; only input is required, and ok defaults to false.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable
data class NormalizedFrame(
    val input: String,
    val normalizationData: String? = null,
    val ok: Boolean = false,
    val error: String? = null,
)
