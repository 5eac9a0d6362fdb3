package com.taldarix.nightfront.remote

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.util.concurrent.ConcurrentHashMap

/**
 * The HTTP client each configured processing peer is asked through, one per peer id, so the remote jobs sent to one peer share its
 * connections; the peer's client is closed when the peer is removed.
 */
object RemotePeerRegistry {
    private val clients = ConcurrentHashMap<String, HttpClient>()

    /** The client for the peer [peerId], made on first use; each request sets its own timeouts. */
    fun clientFor(peerId: String): HttpClient =
        clients.computeIfAbsent(peerId) { HttpClient(CIO) { install(HttpTimeout) } }

    /** Forgets the peer [peerId] and closes its client, if one was made. */
    fun remove(peerId: String) {
        clients.remove(peerId)?.close()
    }
}
