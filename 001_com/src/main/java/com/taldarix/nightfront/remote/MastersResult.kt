package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome

/**
 * The result of a masters run; [outcome] tells how it ended.
 */
data class MastersResult(
    val outcome: RunOutcome,
)
