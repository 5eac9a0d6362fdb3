package com.taldarix.nightfront.events

import io.ktor.client.HttpClient

/**
 * One shared [HttpClient], built lazily by [factory] on the first [get] and kept
 * until [reset].
 */
class HttpClientHolder(private val factory: () -> HttpClient) {
    private val lock = Any()
    private var client: HttpClient? = null

    /**
     * The factory runs under the lock, so racing first calls build only one client.
     */
    fun get(): HttpClient = synchronized(lock) {
        client ?: factory().also { client = it }
    }

    /**
     * Closes the current client (if any) and zeroes the cached reference, so the
     * next [get] constructs a fresh one. A no-op if nothing has ever called [get].
     */
    fun reset() {
        val old: HttpClient?
        synchronized(lock) {
            old = client
            client = null
        }
        // Closed outside the lock so a slow close never blocks get.
        old?.close()
    }
}
