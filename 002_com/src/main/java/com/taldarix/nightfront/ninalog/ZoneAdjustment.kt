package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Re-expresses one night's logged local times at the offset its evening began with, so a night
 * that crossed a clock change reads as one continuous stretch. [identity] leaves times as logged.
 */
class ZoneAdjustment private constructor(
    private val resolver: NightZoneResolver?,
    private val offset: ZoneOffset?,
) {
    val isIdentity: Boolean get() = resolver == null || offset == null

    /** A local time with no sequence number: the earlier reading of a repeated hour. */
    fun shift(time: LocalDateTime): LocalDateTime =
        if (resolver == null || offset == null) time else at(resolver.toInstant(time))

    /**
     * A local time logged at sequence [seq] of [source]: after a backward clock change logged
     * earlier that night, the repeated hour is read as its later occurrence.
     */
    fun adjustTime(source: NinaProcessLog, seq: Long, time: LocalDateTime): LocalDateTime {
        if (resolver == null || offset == null) return time
        val afterShift = source.clockChanges.any {
            seq >= it.firstSeq && NightDate.observingNight(it.from) == NightDate.observingNight(time)
        }
        return at(resolver.toInstant(time, afterShift))
    }

    /** The span moved to its adjusted start, keeping its logged length. */
    fun adjustItem(source: NinaProcessLog, span: NinaSpan): NinaSpan {
        val start = adjustTime(source, span.seq, span.start)
        return span.copy(start = start, end = start.plus(Duration.between(span.start, span.end)))
    }

    fun adjustDarkness(darkness: NightDarkness): NightDarkness = darkness.copy(
        dusk = darkness.duskUtc?.let { at(it) } ?: shift(darkness.dusk),
        dawn = darkness.dawnUtc?.let { at(it) } ?: shift(darkness.dawn),
    )

    /** The safety states logged on [night], at adjusted times. */
    fun timedValues(timelines: List<NightLogAnalyzer>, night: LocalDate): List<SafetyState> =
        timelines.flatMap { timeline ->
            timeline.timedValues.filter { NightDate.observingNight(it.timestamp) == night }
                .map { it.copy(timestamp = adjustTime(timeline.source, it.sequence, it.timestamp)) }
        }

    /** The launch and device-connection times, adjusted. */
    fun boundaries(timelines: List<NightLogAnalyzer>): List<LocalDateTime> =
        timelines.flatMap { it.sourceTimes }.map { shift(it) }

    private fun at(instant: Instant): LocalDateTime =
        if (offset == null) LocalDateTime.ofInstant(instant, ZoneOffset.UTC) else instant.atOffset(offset).toLocalDateTime()

    companion object {
        fun identity(): ZoneAdjustment = ZoneAdjustment(null, null)

        /** The identity unless [night] crossed a clock change, by the zone or by a process's log. */
        fun forNight(
            night: LocalDate,
            darkness: NightDarkness,
            resolver: NightZoneResolver,
            sources: List<NinaProcessLog>,
        ): ZoneAdjustment {
            val changed = resolver.spansTransition(darkness.dusk, darkness.dawn) ||
                sources.any { source -> source.clockChanges.any { NightDate.observingNight(it.from) == night } }
            return if (changed) ZoneAdjustment(resolver, resolver.eveningOffset(night)) else identity()
        }
    }
}
