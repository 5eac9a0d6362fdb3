/*
 * Records a clock shift between two timestamps, first seen at a sequence number.
 */
package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

data class NinaClockChange(
    val firstSeq: Long,
    val from: LocalDateTime,
    val to: LocalDateTime,
    val shift: Duration
) {
    /**
     * A zero shift does not count as forward.
     */
    fun isForward(): Boolean { return !shift.isNegative && !shift.isZero }
}
