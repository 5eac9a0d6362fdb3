package com.taldarix.nightfront.skymap

import java.util.concurrent.Semaphore

/**
 * Limits the sky map's concurrent requests and remembers when the network is out of reach: after
 * a request that reached no server, no permit is handed out for [retryAfterMs], so callers fall
 * back to their caches at once instead of waiting on timeouts.
 */
class NetworkGate(
    maxConcurrent: Int = 4,
    private val retryAfterMs: Long = 30_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** One request's right to use the network; handed back through [release]. */
    class Permit internal constructor()

    private val slots = Semaphore(maxConcurrent)

    @Volatile
    private var offlineUntil = 0L

    /** Whether the last request reached no server and the wait before the next try is running. */
    fun isOffline(): Boolean = clock() < offlineUntil

    /** A permit, waiting for a free slot; null while offline. */
    fun acquire(): Permit? {
        if (isOffline()) return null
        slots.acquireUninterruptibly()
        return Permit()
    }

    /** Hands [permit] back; [reached] tells whether a server answered at all. */
    fun release(permit: Permit, reached: Boolean = true) {
        offlineUntil = if (reached) 0L else clock() + retryAfterMs
        slots.release()
    }

    companion object {
        /** The capability bit that a network gate provides. */
        const val CAPABILITIES: Int = 2
    }
}
