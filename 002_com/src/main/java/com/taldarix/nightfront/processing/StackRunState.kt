package com.taldarix.nightfront.processing

/**
 * How one stacking run ended.
 */
sealed class StackRunState {
    data class Completed(val result: StackRunResult) : StackRunState()
    /**
     * A failure carries its exit code, when one exists, and the last log lines.
     */
    data class Failed(
        val reason: String,
        val exitCode: Int?,
        val logTail: List<String>,
        /** What was produced before the failure, if anything. */
        val partial: StackRunResult?,
    ) : StackRunState()
    /**
     * This holds any output produced before cancelling, and none by default.
     */
    data class Cancelled(val partial: StackRunResult? = null) : StackRunState()
    /** Nothing ran; [reason] says why. */
    data class NotStarted(val reason: String) : StackRunState()
}
