package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** One run of the same activity, as a time span. */
data class ActivitySegment(
    val activity: ActivityType,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val target: String?,
    val step: String?,
) {
    /** The segment's length in seconds. */
    val duration: Double get() = secondsBetween(start, end)
}
