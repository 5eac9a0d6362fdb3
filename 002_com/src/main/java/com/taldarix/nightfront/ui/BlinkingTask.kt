package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.InboxMover
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The blinking step: runs [runBlinking]'s body under the processing gate's
 * "blinking ..." claim for the request, switched to the dispatcher from `Dispatchers.IO`.
 */
internal class BlinkingTask(private val request: BlinkReviewer.Comparison) {

    internal suspend fun runBlinking(
        body: suspend () -> InboxMover.CommitResult
    ): InboxMover.CommitResult =
        ProcessingGate.runSuspending("blinking ${request.title}") {
            // The switch happens inside the claimed block, so body runs on Dispatchers.IO's dispatcher
            // while the claim is held.
            withContext(Dispatchers.IO) { body() }
        }
}
