package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/** Result of a debayer run: the per-frame outcomes plus run-level status. */
@Serializable
data class DebayerRunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val frames: List<DebayeredFrame> = emptyList(),
    /** Run-level failure summary; null when none was recorded. */
    val error: String? = null,
    /** Whether the run was executed; null when not recorded. */
    val executed: Boolean? = null,
    /** Console output of the run; null when not recorded. */
    val console: String? = null,
)
