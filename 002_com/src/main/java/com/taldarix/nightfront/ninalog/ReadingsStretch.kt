package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * A contiguous stretch of samples, either all unsafe or all safe.
 */
data class ReadingsStretch(
    val start: LocalDateTime,
    val end: LocalDateTime,
    val samples: List<ConditionsSample>,
    val unsafe: Boolean,
)
