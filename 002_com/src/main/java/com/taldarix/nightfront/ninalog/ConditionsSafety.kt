package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** A safe/unsafe determination at a point in time. */
data class ConditionsSafety(
    val at: LocalDateTime,
    val isSafe: Boolean,
    val initial: Boolean,
)
