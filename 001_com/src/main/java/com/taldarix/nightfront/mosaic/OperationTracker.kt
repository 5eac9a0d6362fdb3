package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.processing.OperationGuard
import com.taldarix.nightfront.remote.Claims.ClaimRecord
import kotlinx.coroutines.sync.Mutex

/**
 * Reports whether **any** operation is currently running, and what it is. Operations run one
 * at a time under a single lock; the UI reads [isBusy], [currentLabel] and [currentOperation]
 * while one runs.
 */
object OperationTracker : OperationGuard {

    /** Lets only one operation run at a time. */
    private val mutex = Mutex()

    /**
     * True exactly while a block runs under the lock.
     */
    override var isBusy by mutableStateOf(false)
        private set

    /** Human-readable description of what is running. */
    override var currentLabel by mutableStateOf<String?>(null)
        private set

    /**
     * Runs [block] once no other operation holds the lock.
     *
     * @param label shown to the user while the operation runs.
     * @param block the operation; the flag is cleared when it finishes, fails, or is cancelled.
     * @return the block's result.
     */
    override suspend fun <T> runExclusive(label: String, block: suspend () -> T): T? =
        runOperation(label = label, claims = null, owner = null, block = block)

    /** What is running: its label, the claims it holds and its owner. */
    class ActiveOperation(
        private val label: String,
        val claims: List<ClaimRecord>?,
        val owner: Any?,
    )

    var currentOperation by mutableStateOf<ActiveOperation?>(null)
        private set

    /**
     * Runs [block] under the exclusion and, for its duration, publishes what is running together
     * with the [claims] it holds and its [owner]; all of it is cleared when the block ends.
     */
    suspend fun <T> runOperation(
        label: String,
        claims: List<ClaimRecord>?,
        owner: Any?,
        block: suspend () -> T,
    ): T? {
        // Locked outside the try so unlock runs only once the lock is held. The Mutex is not
        // reentrant: calling runExclusive from inside a block suspends forever.
        mutex.lock()
        try {
            // Set only under the lock, so a waiting operation never overwrites what the running
            // one shows.
            isBusy = true
            currentLabel = label
            val running = ActiveOperation(label, claims, owner)
            currentOperation = running
            // The inner finally clears state before unlocking, so it never erases the next
            // operation's values.
            try {
                return block()
            } finally {
                // Cleared on every exit: normal return, failure or cancellation.
                currentOperation = null
                isBusy = false
                currentLabel = null
            }
        } finally {
            mutex.unlock()
        }
    }
}
