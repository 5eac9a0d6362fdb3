package com.taldarix.nightfront.ninalog

/** Why a log read produced no result: it failed or was cancelled. */
sealed interface LogReadResult {
    /** [message] is the reason shown after "Could not read the logs: ". */
    data class Failed(
        val message: String,
    ) : LogReadResult {
        /**
         * Declared in the body, so equals, hashCode and toString ignore it.
         */
        private val failed: Boolean = true

        val description: String
            get() = "Could not read the logs: $message"
    }

    data object Cancelled : LogReadResult {
        /**
         * Fixed text, the same for every cancellation.
         */
        val description = "Cancelled — nothing was read or changed."
    }
}
