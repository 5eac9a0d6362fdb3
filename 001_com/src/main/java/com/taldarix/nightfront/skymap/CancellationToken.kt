package com.taldarix.nightfront.skymap

/**
 * Minimal cancellation token; once cancelled it stays cancelled.
 */
class CancellationToken {
    /**
     * Volatile so a cancel from another thread is seen by the thread polling isCancelled.
     */
    @Volatile
    var isCancelled: Boolean = false
        private set

    fun cancel() {
        isCancelled = true
    }
}
