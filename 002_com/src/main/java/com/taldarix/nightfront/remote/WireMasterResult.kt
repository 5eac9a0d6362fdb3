package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

/** Wire form of one master result for a group and filter. */
@Serializable
data class WireMasterResult(
    val group: String,
    val filter: String,
    val output: TreePath?,
    val ok: Boolean,
    val declaredFrameCount: Int,
    val error: String?,
    val declaredFromIndex: Int?,
    val stackedFrameCount: Int?,
    val livetimeSec: Double?,
)
