package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome
import com.taldarix.nightfront.processing.StagingMover.MoveReport
import java.nio.file.Path

/**
 * What actually came back: the outcome, and the move report when there was anything to
 * stage.
 *
 * @property outcome completed with the staged run, or failed with the reason.
 * @property move the staging report, or null when nothing was staged.
 * @property runDir the staged run folder, or null.
 */
public data class CalibrateResult(
    public val outcome: RunOutcome,
    public val move: MoveReport?,
    public val runDir: Path?,
) {
    public companion object {
        /** The version of this type's stored form, as a flag bit. */
        public const val flags: Int = 1
    }
}
