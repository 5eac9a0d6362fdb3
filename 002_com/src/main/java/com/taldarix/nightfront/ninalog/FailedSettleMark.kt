package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * A settle that failed: when it happened, how long was waited before giving
 * up ([gaveUpAfterSec]), and the log it came from.
 */
data class FailedSettleMark(
    val at: LocalDateTime,
    val gaveUpAfterSec: Double,
    val source: LogSource,
)
