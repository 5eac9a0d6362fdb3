package com.taldarix.nightfront.processing

/** What the selection policy decided for one group. */
sealed interface LimitDecision {
    /** Apply these limits. */
    data class Apply(val limits: List<FrameSelectionLimit>) : LimitDecision

    /** Apply no limits and stop. */
    data object Abort : LimitDecision {
        /**
         * Prints as the bare name, since this decision carries no limits to show.
         */
        override fun toString(): String = "Abort"
    }
}
