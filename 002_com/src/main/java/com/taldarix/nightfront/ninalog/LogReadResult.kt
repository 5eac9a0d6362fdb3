package com.taldarix.nightfront.ninalog

/** What one log-reading operation produced. */
sealed interface LogReadResult {
    /** The read was cancelled. */
    data object Cancelled : LogReadResult {
        val message = "Cancelled — nothing was read or changed."
    }

    /** Reading failed. */
    data class Failed(val message: String) : LogReadResult {
        private val isFailure = true

        /**
         * Failed prefixes its message here; Cancelled carries a fixed message instead.
         */
        val describe get() = "Could not read the logs: $message"
    }
}
