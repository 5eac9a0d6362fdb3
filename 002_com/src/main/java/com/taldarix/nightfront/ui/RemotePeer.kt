/*
 * Holds one remote peer's id, display name, endpoint and token as immutable values.
 */
package com.taldarix.nightfront.ui

data class RemotePeer(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val token: String,
)
