package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

// Result of a single solve attempt against a server.
@Serializable
data class SolveAttempt(
    val server: String? = null,
    val ok: Boolean = false,
    val error: String? = null,
    val startedAt: String? = null,
    val finishedAt: String? = null,
    val catalog: String? = null,
    val vizier: Boolean = false,
    val console: String? = null,
)
