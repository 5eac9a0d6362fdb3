package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * What processing a single frame produced, with [error] set when it failed.
 */
@Serializable
data class FrameResult(
    val input: String,
    val output: String,
    val ok: Boolean,
    val error: String?,
)
