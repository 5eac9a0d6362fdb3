package com.taldarix.nightfront.ninalog

/**
 * A PHD2 settle episode. [outcome] says how it ended; [afterDither] marks episodes started
 * by a dither.
 */
data class Phd2Settle(
    val started: Phd2Bracket,
    /** Null when the settle has no recorded end. */
    val ended: Phd2Bracket?,
    val outcome: SettleOutcome,
    val afterDither: Boolean,
)
