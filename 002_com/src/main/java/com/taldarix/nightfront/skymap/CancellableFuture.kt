package com.taldarix.nightfront.skymap

import java.util.concurrent.CompletableFuture

/**
 * In-flight posting work: [future] completes with its result; [onCancel] is kept for cancelling it.
 */
class CancellableFuture(private val onCancel: (CancellableFuture) -> Unit) {
    /**
     * Starts incomplete, and this class never completes it.
     */
    val future = CompletableFuture<Posted>()
}
