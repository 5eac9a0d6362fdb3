package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDateTime

data class NinaClockCheck(
    override val seq: Long,
    override val at: LocalDateTime,
    val systemUtc: Instant
) : NinaLogEvent {
    companion object {
        // Offset between log time and system UTC, rounded to the nearest quarter hour
        fun driftMinutes(check: NinaClockCheck): Int {
            val minutesBetween: Double = minutesBetween(check.systemUtc, check.at).toDouble()
            // Math.round rounds half up: 22.5 min gives 1.5 → 2 → 30; −22.5 gives −1.5 → −1 → −15.
            return (Math.round(minutesBetween / 15.0) * 15).toInt()
        }
    }
}
