package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.RejectedFlatMover
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the flat move body on Dispatchers.Default, returning the move result. */
internal class FlatsBlinkRunner(
    private val action: suspend () -> RejectedFlatMover.Result,
) {
    /**
     * The move action runs on Dispatchers.Default and the caller resumes with its result.
     */
    suspend fun runSuspend(): RejectedFlatMover.Result = withContext(Dispatchers.Default) {
        FlatsBlinkWorker(action).runInScope()
    }
}
