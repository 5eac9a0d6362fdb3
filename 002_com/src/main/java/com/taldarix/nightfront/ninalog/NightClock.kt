package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * The per-night clock decision.
 *
 * When dusk and dawn fall at the same offset nothing is converted. Only when the night
 * spans two offsets does the clock engage: local times are converted through the site zone,
 * and a process's times at or above its recorded sequence threshold are treated as logged
 * after the transition.
 */
class NightClock private constructor(
    private val model: NightZoneResolver?,
    val offset: ZoneOffset?,
    val transitionOffsets: Pair<ZoneOffset, ZoneOffset>?,
    private val thresholds: Map<String, Long>,
) {
    val isFixedOffset: Boolean get() = transitionOffsets == null

    /**
     * Returns the input unchanged in a fixed-offset night. Otherwise it is read back at the dusk
     * offset, so times from both sides of the transition land on one continuous scale.
     */
    fun localizeTime(time: LocalDateTime, shifted: Boolean = false): LocalDateTime {
        if (transitionOffsets == null) return time
        return LocalDateTime.ofInstant(model!!.toInstant(time, shifted), offset)
    }

    fun localizeWithThreshold(process: NinaProcessLog, seq: Long, time: LocalDateTime): LocalDateTime {
        // A process with no recorded threshold is never treated as shifted.
        val shifted = thresholds[process.processName]?.let { seq >= it } ?: false
        return localizeTime(time, shifted)
    }

    /** A time moved into this clock relative to [anchor]: the converted anchor plus the elapsed time since it. */
    fun localizeFromAnchor(anchor: ClockAnchor, time: LocalDateTime): LocalDateTime {
        if (transitionOffsets == null) return time
        // Only the anchor goes through the zone. The elapsed local time is added as is, so a
        // transition between anchor and time is not applied again.
        val instant = model!!.toInstant(anchor.localTime).plus(Duration.between(anchor.localTime, time))
        return fromInstant(instant)
    }

    /**
     * A source span moved into this clock. A span without an end shift has both endpoints
     * converted; otherwise it is shifted as a block (converted start plus original elapsed)
     * and its end shift is cleared.
     */
    fun adjustInterval(process: NinaProcessLog, span: NinaSpan): NinaSpan {
        if (transitionOffsets == null) return span
        // With no end shift, each endpoint is converted on its own and may move by different
        // amounts.
        if (span.endShift.isZero) {
            return span.copy(
                start = localizeWithThreshold(process, span.seq, span.start),
                end = localizeWithThreshold(process, span.seq, span.end),
            )
        }
        val shifted = thresholds[process.processName]?.let { span.seq >= it } ?: false
        val newStart = model!!.toInstant(span.start, shifted)
        // The end is the start plus the original elapsed time, so the span's length survives the
        // conversion.
        val newEnd = newStart.plus(Duration.between(span.start, span.end))
        return span.copy(
            start = fromInstant(newStart),
            end = fromInstant(newEnd),
            endShift = Duration.ZERO,
        )
    }

    /** The records that belong to the given observing night, converted into this clock
     *  unless it is fixed-offset. */
    fun recordsForNight(records: List<NightLogAnalyzer>, date: LocalDate): List<SafetyState> =
        records.flatMap { matching ->
            matching.timedValues
                .filter { NightDate.observingNight(it.timestamp) == date }
                .map { state -> if (isFixedOffset) state
                               else state.copy(timestamp = localizeWithThreshold(matching.source, state.sequence, state.timestamp)) }
        }

    /** Every event time of the sources in one clock: raw times in a fixed-offset night,
     *  converted times otherwise. */
    fun collectEventTimes(sources: List<NightLogAnalyzer>): List<LocalDateTime> =
        if (isFixedOffset) sources.flatMap { it.sourceTimes }
        else sources.flatMap { source ->
            listOfNotNull(source.source.launch?.let { localizeTime(it) }) +
                source.source.safetyMonitorConnections().map { localizeWithThreshold(source.source, it.seq, it.at) }
        }

    fun localizeDarkness(dark: NightDarkness): NightDarkness {
        if (transitionOffsets == null) return dark
        // Both instants must be set; a null here throws.
        return NightDarkness(fromInstant(dark.duskUtc!!), fromInstant(dark.dawnUtc!!), dark.duskUtc, dark.dawnUtc)
    }

    fun fromInstant(instant: Instant): LocalDateTime =
        LocalDateTime.ofInstant(instant, offset)

    companion object {
        // Shared instance with no zone, offset or thresholds.
        private val EMPTY = NightClock(null, null, null, emptyMap())

        fun empty(): NightClock = EMPTY

        fun create(
            night: LocalDate, darkness: NightDarkness, zone: NightZoneResolver?,
            sources: List<NinaProcessLog>,
        ): NightClock {
            // Without a zone or both dark instants, the night is left unconverted.
            if (zone == null || darkness.duskUtc == null || darkness.dawnUtc == null) return empty()
            val duskOffset = zone.offsetAt(darkness.duskUtc)
            val dawnOffset = zone.offsetAt(darkness.dawnUtc)
            // Keeps the dusk offset for fromInstant but records no transition, so conversions pass
            // times through.
            if (duskOffset == dawnOffset) return NightClock(zone, duskOffset, null, emptyMap())
            // A source's threshold is the first sequence number of its first forward jump landing
            // in this night. Sources without one are left out.
            val thresholds = sources.mapNotNull { source ->
                val firstDawn = source.clockChanges
                    .firstOrNull { it.isForward() && NightDate.observingNight(it.to) == night }
                    ?: return@mapNotNull null
                source.processName to firstDawn.firstSeq
            }.toMap()
            // Worked example: with a dusk offset of +01:00, an instant of 01:30Z reads 02:30, even
            // after dawn's offset applies.
            return NightClock(zone, duskOffset, duskOffset to dawnOffset, thresholds)
        }
    }
}

/** A point the night's clock is read from: a local time logged at a known moment. */
data class ClockAnchor(val localTime: LocalDateTime)
