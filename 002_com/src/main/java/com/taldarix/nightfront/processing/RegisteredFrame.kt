package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

// Typed per-frame registration result.
@Serializable
data class RegisteredFrame(
    val input: String,
    val output: String? = null,
    val ok: Boolean = false,
    val totalPairMatches: Int? = null,
    val rmsError: Double? = null,
    val quality: Double? = null,
    val error: String? = null
)
