package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Serialized result of a plate-solve run: schema version, run timestamps,
 * the per-master results, and an optional run-level [error].
 */
@Serializable
data class PlateSolveRunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val masters: List<SolvedMaster> = emptyList(),
    val error: String? = null,
)
