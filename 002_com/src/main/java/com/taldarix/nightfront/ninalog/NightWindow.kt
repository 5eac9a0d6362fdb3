/*
 * Holds a window of a night log, bounded by times and optionally by start and end events, and
 * tests whether an entry falls inside it.
 */
package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

class NightWindow(
    val sequence: NightLogAnalyzer,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val triggers: List<NinaSpan>,
    val crossesNight: Boolean,
    val startEvent: NinaSpan? = null,
    val endEvent: NinaSpan? = null,
    val tolerance: Duration = Duration.ZERO,
    val useEvents: Boolean = false
) {
    /**
     * Negative when end precedes start.
     */
    val durationSeconds: Double get() = Duration.between(start, end).toNanos().toDouble().div(1_000_000_000.0)
    val nightDate: LocalDate get() = NightDate.observingNight(start)

    // With event bounds, membership goes by sequence number; otherwise by time (inclusive)
    fun isWithin(time: LocalDateTime, l: Long): Boolean {
        if (useEvents && startEvent != null && endEvent != null)
            // Sequence bounds are exclusive, so the start and end event entries themselves fall
            // outside.
            return l > startEvent.seq && l < endEvent.seq

        return !time.isBefore(start) && !time.isAfter(end)
    }
}
