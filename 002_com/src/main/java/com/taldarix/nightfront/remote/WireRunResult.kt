/*
 * Serializable run result holding per-frame results, whose start and finish strings may be null.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class WireRunResult(
    val startedAt: String?,
    val finishedAt: String?,
    val frames: List<WireFrameResult>,
)
