package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.RejectedFlatMover

/** One invocation of a rejected-bundle blink; returns the move result. */
internal class FlatsBlinkWorker(
    private val action: suspend () -> RejectedFlatMover.Result,
) {
    /** Invokes the flat move action. */
    suspend fun runInScope(): RejectedFlatMover.Result = action()
}
