package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.RejectedFlatMover

/** Runs a rejected-bundle blink for the given source through the ProcessingGate. */
internal class FlatsBlinkLauncher(
    private val source: BlinkReviewer.BlinkSource,
) {
    /**
     * The label names the source, and the runner's move result is passed back unchanged; null
     * when another operation holds the gate and nothing ran.
     */
    suspend fun runAction(
        action: suspend () -> RejectedFlatMover.Result,
    ): RejectedFlatMover.Result? = ProcessingGate.runExclusive(
        "blinking flats ${source.label}",
    ) {
        FlatsBlinkRunner(action).runSuspend()
    }
}
