/*
 * Records a jump between two timestamps from a sequence number, flagged as a clock change or not.
 */
package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

data class NinaClockSetback(
    val firstSeq: Long,
    val from: LocalDateTime,
    val to: LocalDateTime,
    val clockChange: Boolean
) {
    companion object {
        val ONE_HOUR: Duration = Duration.ofHours(1L)
    }
}
