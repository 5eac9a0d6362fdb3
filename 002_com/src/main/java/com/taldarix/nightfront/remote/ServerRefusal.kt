package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

/**
 * Server-side refusal details: a code and a reason.
 */
@Serializable
data class ServerRefusal(
    val code: String,
    val reason: String,
)
