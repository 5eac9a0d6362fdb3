/*
 * Collects, for each active process in a parsed log, the time span the log covers and the
 * stretches where safety was reported unsafe, as UTC epoch-millisecond ranges. build takes the
 * earliest and latest span or event timestamp as the checked range. It then asks WindowCalculator
 * to turn the process's SafetyState events into unsafe intervals, which are clipped to that
 * checked range. Processes with a backward clock change go through addClockShifted, which first
 * resolves every timestamp to UTC using its sequence number. containsChecked and containsUnsafe
 * then test single instants against the collected ranges.
 */
package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset

/** The UTC epoch-millisecond ranges that were checked for safety and the ranges that were unsafe. */
data class SafetyWindows(
    val checked: List<LongRange> = emptyList(),
    val unsafe: List<LongRange> = emptyList()
) {
    /**
     * LongRange is inclusive at both ends, so an instant equal to the last logged timestamp still
     * counts as checked.
     */
    fun containsChecked(epochMillis: Long) = checked.any { epochMillis in it }

    fun containsUnsafe(epochMillis: Long) = unsafe.any { epochMillis in it }

    companion object {
        private val EMPTY = SafetyWindows()

        fun build(log: NinaLogParseResult, zone: NightZoneResolver): SafetyWindows {
            val checked = mutableListOf<LongRange>()
            val unsafe = mutableListOf<LongRange>()
            fun toMillis(local: LocalDateTime) = zone.toInstant(local).toEpochMilli()
            // Ranges are appended per process without merging, so processes that overlap in time
            // give overlapping ranges.
            for (process in log.activeProcesses) {
                // A negative shift means the local clock went back, so a local time can occur
                // twice and only the sequence number can tell which instant it was.
                if (process.clockChanges.any { it.shift.isNegative }) {
                    addClockShifted(process, zone, checked, unsafe)
                    continue
                }
                // Despite its name, this holds every span start, shifted span end and event time;
                // its min and max bound the checked range.
                val firstEvent = process.spans.flatMap { listOf(it.start, it.shiftedEnd) } +
                    process.events.map { it.timestamp }
                // A process with neither spans nor events adds nothing to either list.
                val firstMinute = firstEvent.minOrNull() ?: continue
                val lastMinute = firstEvent.maxOrNull() ?: continue
                checked += toMillis(firstMinute)..toMillis(lastMinute)

                val states = process.events.filterIsInstance<SafetyState>()
                for ((safeStart, unsafeStart) in WindowCalculator.toIntervals(states, process.launchAndConnectionTimes)) {
                    // WindowCalculator uses LocalDateTime.MIN and MAX for open ends; clamping to
                    // the process's span makes them finite, and an interval lying wholly outside
                    // collapses and is dropped.
                    val start = if (safeStart.isBefore(firstMinute)) firstMinute else safeStart
                    val finish = if (unsafeStart.isAfter(lastMinute)) lastMinute else unsafeStart
                    if (start.isBefore(finish)) unsafe += toMillis(start)..toMillis(finish)
                }
            }
            return SafetyWindows(checked, unsafe)
        }

        private fun addClockShifted(
            process: NinaProcessLog,
            zone: NightZoneResolver,
            checked: MutableList<LongRange>,
            unsafe: MutableList<LongRange>
        ) {
            val shifts = process.clockChanges.filter { it.shift.isNegative }
            // Resolves a local timestamp to UTC; the flag is set when a clock change was logged
            // at or before this sequence number in the same night.
            val rawMoment: (Long, LocalDateTime) -> LocalDateTime = { sequence, local ->
                val afterShift = shifts.any {
                    sequence >= it.firstSeq && NightDate.observingNight(it.from) == NightDate.observingNight(local)
                }
                LocalDateTime.ofInstant(zone.toInstant(local, afterShift), ZoneOffset.UTC)
            }
            // A span's end is its converted start plus the local duration, so a span crossing the
            // shift keeps its logged length.
            val firstEvent = process.spans.flatMap {
                val start = rawMoment(it.seq, it.start)
                listOf(start, start.plus(Duration.between(it.start, it.end)))
            } + process.events.map { rawMoment(it.sequence, it.timestamp) }
            val firstMinute = firstEvent.minOrNull() ?: return
            val lastMinute = firstEvent.maxOrNull() ?: return
            checked += toEpochMillis(firstMinute)..toEpochMillis(lastMinute)

            // Connection and launch times become the boundaries that let WindowCalculator treat a
            // safe report within a minute after them as safe from the outset.
            val connections = process.safetyMonitorConnections().map { rawMoment(it.sequence, it.timestamp) }
            val end = process.launch?.let { LocalDateTime.ofInstant(zone.toInstant(it), ZoneOffset.UTC) }
            val boundaries = listOfNotNull(end) + connections
            val states = process.events.filterIsInstance<SafetyState>().map {
                it.copy(timestamp = rawMoment(it.sequence, it.timestamp))
            }
            for ((safeStart, unsafeStart) in WindowCalculator.toIntervals(states, boundaries)) {
                val start = if (safeStart.isBefore(firstMinute)) firstMinute else safeStart
                val finish = if (unsafeStart.isAfter(lastMinute)) lastMinute else unsafeStart
                if (start.isBefore(finish)) unsafe += toEpochMillis(start)..toEpochMillis(finish)
            }
        }

        /**
         * Timestamps here are already UTC wall times, so reading them at offset zero yields the
         * epoch value.
         */
        private fun toEpochMillis(local: LocalDateTime) =
            local.toInstant(ZoneOffset.UTC).toEpochMilli()
    }
}
