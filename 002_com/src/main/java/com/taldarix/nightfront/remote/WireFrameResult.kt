package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

/** Serializable result for one frame. */
@Serializable
data class WireFrameResult(
    val frameIndex: Int,
    val output: TreePath?,
    val ok: Boolean,
    val error: String?,
)
