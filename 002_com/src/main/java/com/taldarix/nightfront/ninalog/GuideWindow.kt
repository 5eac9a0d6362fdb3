package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/** One time-window slice of a night's guiding, from its [first] to its [last] frame. */
data class GuideWindow(
    val night: LocalDate,
    val slotStart: LocalDateTime,
    val first: LocalDateTime,
    val last: LocalDateTime,
    val target: String?,
    val rms: GuideRms,
    val altitudeDeg: Double?,
) {
    /** Midpoint of the slice's real span. */
    fun midpoint(): LocalDateTime = first.plus(Duration.between(first, last).dividedBy(2))
}
