package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/** One entry of [DebayerRunResult.frames]. */
@Serializable
data class DebayeredFrame(
    /** Input frame name. */
    val input: String,
    /** Output name; null when none was produced. */
    val output: String? = null,
    val ok: Boolean = false,
    /** Failure reason for this frame, if any. */
    val error: String? = null,
)
