package com.taldarix.nightfront.ui

// Moved out of PhotometryMessages unchanged: only the calibration job (PhotometryPipeline, not built yet) calls it.

/** The outcome line the calibration stage logs — complete, halted, or cancelled. */
fun PhotometryMessages.calibrationOutcomeNote(
    target: String,
    outcome: PhotometryPipeline.Outcome,
    stageName: String
): String = when {
    // Cancellation is checked before failure, so a cancelled run never gets the "press again"
    // advice.
    outcome.cancelled -> "$stageName $target cancelled: ${outcome.failure}"
    // The text tells the user that pressing the stage again finishes the work.
    outcome.failure != null ->
        "$stageName $target stopped: ${outcome.failure}. Press it again to finish."
    else -> "$stageName $target — calibrated: ${outcome.mastersBuilt} masters, " +
        "${outcome.calibrated} frames, detection image ${outcome.detection?.fileName}"
}
