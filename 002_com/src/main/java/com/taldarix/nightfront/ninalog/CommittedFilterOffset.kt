package com.taldarix.nightfront.ninalog

import java.time.Instant

/**
 * One filter's committed focuser offset, together with the measurement and unit state it was
 * recorded under.
 */
data class CommittedFilterOffset(
    val filter: String,
    val committedSteps: Int?,
    val status: String?,
    val bracketsUsed: Int,
    val flags: List<String>,
    val lastMeasured: Instant?,
    val changedInNina: Boolean,
    val unitSettled: Boolean,
    val unitNewestBracket: Instant?,
)
