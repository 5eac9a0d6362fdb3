package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Serializable record describing the outcome of an integration run.
 */
@Serializable
data class IntegrationRunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val filter: String? = null,
    val output: String? = null,
    val ok: Boolean = false,
    val frameCount: Int? = null,
    val rejectionMap: String? = null,
    val error: String? = null,
    val notes: List<String> = emptyList(),
    val channels: Int? = null,
    val executed: Boolean? = null,
    val console: String? = null,
)
