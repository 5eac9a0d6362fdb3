package com.taldarix.nightfront.ninalog

/** How a [Phd2Settle] episode ended. */
enum class SettleOutcome {
    /**
     * The settle closed; FAILED also closed, but without completing.
     */
    COMPLETE,

    FAILED,

    /** The settle never closed. */
    OPEN,
}
