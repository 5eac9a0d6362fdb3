package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Persisted form of one configured remote peer: its [id], a human-readable
 * [name], where to reach it ([host]/[port]), and the bearer [token] used
 * to talk to it.
 */
@Serializable
data class RemotePeerPreferences(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val token: String,
)
