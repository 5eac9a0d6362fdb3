/*
 * Serializable outcome of one normalization run, listing per-frame results.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * version, startedAt and finishedAt have no defaults, so decoding requires them, even as null.
 */
@Serializable
data class NormalizationRunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val referenceFrame: String? = null,
    val frames: List<NormalizedFrame> = emptyList(),
    val error: String? = null,
    val scaleUsed: Int? = null,
)
