package com.taldarix.nightfront.skymap

/**
 * A cancellation flag. [whileWaiting] is a callback kept with the token for code that waits on it.
 */
class CancelToken(val whileWaiting: () -> Unit = {}) {

    // Volatile so that a cancel on one thread is seen by readers on other threads.
    @Volatile
    var isCancelled: Boolean = false
        // Only cancel sets it, and it never goes back to false.
        private set

    /** Requests cancellation. */
    fun cancel() {
        isCancelled = true
    }
}
