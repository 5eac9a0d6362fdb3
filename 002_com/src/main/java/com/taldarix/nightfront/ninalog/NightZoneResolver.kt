package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Turns the local wall times of NINA's logs into instants. A night whose logs state one UTC
 * offset of their own (its "schedule") is read at that offset; any other time is read in the
 * config's time zone [zone], or at [fixed] when one offset is known for all.
 */
class NightZoneResolver private constructor(
    val zone: ZoneId,
    private val fixed: ZoneOffset?,
    private val nightOffsets: Map<LocalDate, ZoneOffset>,
) {
    /** The one offset that every log states, or null when they state none or several. */
    val statedOffset: ZoneOffset? =
        fixed ?: nightOffsets.values.distinct().singleOrNull()

    /** True when some night is read at an offset its own logs state. */
    val hasOverrides: Boolean get() = nightOffsets.isNotEmpty()

    fun hasSchedule(night: LocalDate): Boolean = night in nightOffsets

    /** The offset the night of [night] is read at (taken at 18:00 local). */
    fun offsetForNight(night: LocalDate): ZoneOffset =
        nightOffsets[night] ?: fixed ?: zone.rules.getOffset(night.atTime(18, 0))

    /**
     * The instant of a local time. Where the zone's clocks go back, the wall time happens twice:
     * the earlier reading is taken, or the later one when [afterShift].
     */
    fun toInstant(time: LocalDateTime, afterShift: Boolean = false): Instant {
        val own = nightOffsets[NightDate.observingNight(time)] ?: fixed
        if (own != null) return time.toInstant(own)
        val zoned = time.atZone(zone)
        return (if (afterShift) zoned.withLaterOffsetAtOverlap() else zoned.withEarlierOffsetAtOverlap()).toInstant()
    }

    fun offsetAt(instant: Instant): ZoneOffset {
        fixed?.let { return it }
        val offset = zone.rules.getOffset(instant)
        return nightOffsets[NightDate.observingNight(LocalDateTime.ofInstant(instant, offset))] ?: offset
    }

    fun localTimeAt(instant: Instant): LocalDateTime = LocalDateTime.ofInstant(instant, offsetAt(instant))

    /** How long the wall time [time] repeats where the clocks go back; zero elsewhere. */
    fun ambiguityDuration(time: LocalDateTime): Duration {
        if (fixed != null || NightDate.observingNight(time) in nightOffsets) return Duration.ZERO
        val transition = zone.rules.getTransition(time) ?: return Duration.ZERO
        return if (transition.isOverlap) transition.duration.abs() else Duration.ZERO
    }

    /** True when the zone changes its offset between [first] and [last]. */
    fun spansTransition(first: LocalDateTime, last: LocalDateTime): Boolean {
        if (fixed != null) return false
        val next = zone.rules.nextTransition(toInstant(first)) ?: return false
        return next.instant.isBefore(toInstant(last, afterShift = true))
    }

    companion object {
        /** Every night is read at [offset] when given, else in [zone]. */
        fun ofFixed(offset: ZoneOffset?, zone: ZoneId): NightZoneResolver =
            NightZoneResolver(zone, offset, emptyMap())

        /**
         * Each night whose logs state exactly one UTC offset is read at it; the other nights in
         * [zone].
         */
        fun fromZoneData(result: NinaLogParseResult, zone: ZoneId): NightZoneResolver {
            val byNight = result.processes
                .filter { it.launch != null && it.utcOffsetsMinutes.isNotEmpty() }
                .groupBy { NightDate.observingNight(it.launch!!) }
                .mapValues { (_, logs) -> logs.flatMap { it.utcOffsetsMinutes }.distinct() }
                .filterValues { it.size == 1 }
                .mapValues { (_, minutes) -> ZoneOffset.ofTotalSeconds(minutes.single() * 60) }
            return NightZoneResolver(zone, null, byNight)
        }

        fun forResult(result: NinaLogParseResult, zone: ZoneId): NightZoneResolver = fromZoneData(result, zone)
    }
}
