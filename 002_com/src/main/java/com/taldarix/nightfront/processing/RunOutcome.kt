package com.taldarix.nightfront.processing

/**
 * How a run finished.
 *
 *  - [Completed] = a result was parsed; the process [Completed.exitCode] travels along.
 *  - [FinishedUnparsed] = the process finished but no [RunResult] could be extracted.
 *  - [Failed] = the run failed; [Failed.logTail] holds the last lines of the captured log.
 *  - [Cancelled] = the run was cancelled.
 *  - [NotStarted] = the process could not start at all.
 */
sealed class RunOutcome {
    /**
     * @param result the parsed result.
     * @param exitCode process exit code; null when unknown.
     */
    data class Completed(val result: RunResult, val exitCode: Int?) : RunOutcome()

    /**
     * The process finished with the given [exitCode] but produced no extractable RunResult.
     */
    data class FinishedUnparsed(val exitCode: Int?) : RunOutcome()

    /**
     * @param logTail last lines of the captured log.
     * @param partial what did parse before the failure, if anything.
     */
    data class Failed(
        val reason: String,
        val exitCode: Int?,
        val logTail: List<String>,
        val partial: RunResult? = null,
    ) : RunOutcome()

    /**
     * @param partial like [Failed.partial] — what did parse before the run was cancelled.
     */
    data class Cancelled(val partial: RunResult? = null) : RunOutcome()

    /** The process could not start. */
    data class NotStarted(val reason: String) : RunOutcome()
}
