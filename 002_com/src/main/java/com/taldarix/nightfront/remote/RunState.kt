package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StackExecution

// =============================================================
// Run outcome — the normalized result of a remote job
//
// A sealed model so downstream code branches on TYPE, not on
// parsed strings.
// =============================================================
sealed interface RunState {

    /**
     * The run completed and produced an execution artifact.
     */
    @ConsistentCopyVisibility
    data class Ran internal constructor(
        /** Server execution artifact. */
        val execution: StackExecution,
    ) : RunState

    /** The run did not start. */
    data class NotStarted(
        /** Human-readable reason. */
        val reason: String,
    ) : RunState

    /**
     * The run failed. Whatever log output was captured is kept
     * in [logTail].
     */
    @ConsistentCopyVisibility
    data class Failed internal constructor(
        /** Human-readable error reason. */
        val reason: String,
        /** Last lines of log output. */
        val logTail: List<String>,
    ) : RunState
}
