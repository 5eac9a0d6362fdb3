package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Record of one master's solve: its input and output, the outcome and the attempts made.
 */
@Serializable
data class SolvedMaster(
    val filter: String,
    val input: String,
    val output: String? = null,
    val ok: Boolean = false,
    val error: String? = null,
    val startedAt: String? = null,
    val finishedAt: String? = null,
    val catalog: String? = null,
    val vizier: Boolean = false,
    val server: String? = null,
    val console: String? = null,
    val attempts: List<SolveAttempt> = emptyList(),
    val copiedFrom: String? = null,
    val copyError: String? = null,
    val pending: Boolean = false,
)
