package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunMover
import com.taldarix.nightfront.processing.RunOutcome
import java.nio.file.Path

/**
 * The result of a remote calibration: the run's outcome, the move of its
 * output (if any) and the run directory (if any).
 */
data class CalibrateResult(
    val outcome: RunOutcome,
    val move: RunMover.Move?,
    val runDir: Path?,
)
