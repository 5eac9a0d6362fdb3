/*
 * Serializable settings for one remote peer: id, name, host, port and token.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class RemotePeerPreferences(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val token: String,
)
