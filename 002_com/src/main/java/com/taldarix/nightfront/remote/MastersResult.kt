package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.RunOutcome

/** Outcome of a masters build. */
data class MastersResult(val outcome: RunOutcome)
