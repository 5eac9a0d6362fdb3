package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.processing.ProcessingStep
import com.taldarix.nightfront.remote.RemoteJobClaims
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes long-running background work: only one operation runs at a time, and its state
 * ([isBusy], [currentLabel], [currentClaim]) is observable by the UI.
 * Implementation of the [ProcessingStep] seam.
 */
object ProcessingGate : ProcessingStep {

    /**
     * One operation in progress: the [claims] it works on and its [owner] (either may be null).
     * [touchesTree] is false for work that leaves the project trees alone.
     */
    class Claim(
        private val label: String,
        val claims: List<RemoteJobClaims.Claim>?,
        val owner: Any?,
        val touchesTree: Boolean = true,
    )

    private val mutex = Mutex()

    var isBusy: Boolean by mutableStateOf(false)
        private set

    var currentLabel: String? by mutableStateOf<String?>(null)
        private set

    /** The seam's busy flag and label: [isBusy] and [currentLabel], empty when idle. */
    override val isAvailable: Boolean get() = isBusy
    override val displayName: String get() = currentLabel.orEmpty()

    /**
     * The work in progress, if any.
     */
    var currentClaim: Claim? by mutableStateOf<Claim?>(null)
        private set

    override suspend fun <T> runSuspending(label: String, block: suspend () -> T): T =
        runClaimed(label, null, null, block)

    /**
     * True while busy with an operation that may touch the project trees; being busy with
     * no [currentClaim] counts as such.
     */
    fun hasTreeClaim(): Boolean = isBusy && currentClaim?.touchesTree != false

    /**
     * Runs [block] as the current operation, or returns null without running anything if one
     * is already in progress. Its claim leaves the project trees alone. Once the lock is
     * released, runs the [ProcessorRegistry].
     */
    suspend fun <T> runExclusive(label: String, block: suspend () -> T): T? {
        // tryLock does not wait, so a second caller gets null at once while work is in progress.
        if (!mutex.tryLock()) return null
        try {
            isBusy = true
            currentLabel = label
            // The trailing false marks this operation as leaving the project trees, so
            // hasTreeClaim is false during it.
            currentClaim = Claim(label, null, null, false)
            return block()
        } finally {
            // State is cleared before unlock so this cleanup cannot wipe the state of the next
            // holder.
            currentClaim = null
            isBusy = false
            currentLabel = null
            mutex.unlock()
            // Runs after unlock because Mutex is not reentrant; work here can take the gate again
            // without deadlock. It also runs when block throws.
            ProcessorRegistry.runAllSafely()
        }
    }

    /**
     * Runs [block] as the current operation, waiting for any operation in progress to finish first.
     */
    suspend fun <T> runClaimed(
        label: String,
        claims: List<RemoteJobClaims.Claim>?,
        owner: Any?,
        block: suspend () -> T,
    ): T = mutex.withLock {
        // Clearing inside withLock keeps a waiting caller's state from being overwritten by this
        // cleanup.
        try {
            isBusy = true
            currentLabel = label
            // touchesTree defaults to true, so runSuspending work counts as touching the project
            // trees.
            currentClaim = Claim(label, claims, owner)
            block()
        } finally {
            currentClaim = null
            isBusy = false
            currentLabel = null
        }
    }
}
