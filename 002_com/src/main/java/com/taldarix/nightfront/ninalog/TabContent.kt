package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Converts between instants and wall-clock time for a log, either at one fixed offset or
 * in a zone whose offset may be overridden by the clock corrections seen in the log.
 */
class TabContent private constructor(
    /** The fixed offset, or null to use [zone]. */
    private val fixedOffset: ZoneOffset?,
    /** The zone whose rules apply where no correction overrides them. */
    private val zone: ZoneId,
    /** The offset stated by the log itself, if any. */
    val statedOffset: ZoneOffset? = fixedOffset,
    /** Offset steps derived from the log's clock checks, sorted by start instant. */
    private val pieces: List<Step> = emptyList(),
) {

    private class Step(
        val instant: Instant,
        /** True when the zone keeps its DST rules, false when it was held at [offset]. */
        val follow: Boolean,
        /** Offset in seconds held when [follow] is false. */
        val offset: Int,
    )

    /** How the offset changes between two consecutive nights. */
    private sealed interface Resolution {
        object Unchanged : Resolution
        object SameOffset : Resolution
        /** The offset changes at [instant]. */
        class Shift(val instant: Instant) : Resolution
        object Ambiguous : Resolution
    }

    /**
     * One clock check: [instant] is when it was taken, [offset] the offset in seconds it
     * measured, [correction] its difference from the zone's own offset (0 when the night runs
     * on the real zone), [night] its observing-night date and [process] the process it came from.
     */
    private class Night(
        val instant: Instant,
        val offset: Int,
        val correction: Int,
        val night: LocalDate,
        val process: String,
    )

    companion object {

        /**
         * The one UTC offset the processes report, or null when they report none or disagree.
         */
        fun inferZoneOffset(result: NinaLogParseResult): ZoneOffset? {
            val candidates = result.processes
                .flatMap { p -> p.utcOffsetsMinutes }
                .toSet()
            // singleOrNull on the set gives null both when no process reports an offset and when two
            // distinct offsets appear. Minutes become seconds, so 120 gives 7200 s, which is +02:00.
            return candidates.singleOrNull()?.let { ZoneOffset.ofTotalSeconds(it * 60) }
        }

        fun ofFixed(fixed: ZoneOffset?, zone: ZoneId): TabContent = TabContent(fixed, zone)

        /** Builds a timing for [zone] from the clock checks and clock changes in [parseResult]. */
        fun fromZoneData(parseResult: NinaLogParseResult, zone: ZoneId): TabContent {
            val nights = parseResult.processes
                .flatMap { process -> process.events.filterIsInstance<NinaClockCheck>().map { check ->
                    val total = NinaClockCheck.driftMinutes(check) * 60
                    // The correction is the measured offset minus the zone's offset at that
                    // instant, so 0 means the zone's own offset.
                    val zoneOffset = zone.rules.getOffset(check.systemUtc).totalSeconds
                    Night(check.systemUtc, total, total - zoneOffset, NightDate.observingNight(check.at), process.name) }
                }
                .sortedWith(compareBy(Night::night, Night::instant))
            val processRules = parseResult.processes.associate { it.name to it.clockChanges }
            // The inferred offset becomes statedOffset, which makes hasOverrides true even when no
            // pieces exist.
            val inherited = inferZoneOffset(parseResult)
            return TabContent(null, zone, inherited, buildSteps(nights, processRules, zone))
        }

        /** Turns the sorted nights into offset steps, sorted by instant. */
        private fun buildSteps(
            nights: List<Night>,
            processRules: Map<String, List<NinaClockChange>>,
            zone: ZoneId,
        ): List<Step> {
            if (nights.isEmpty()) return emptyList()
            val steps = ArrayList<Step>()
            // The first step starts at Instant.MIN, so every instant falls in some piece and
            // pieceIndexAt never needs a before-first case.
            steps.add(Step(Instant.MIN, nights.first().correction == 0, nights.first().offset))
            for (index in nights.indices){
                val night = nights[index]
                val next = nights.getOrNull(index + 1)
                if (next == null) {
                    steps.add(Step(night.instant, night.correction == 0, night.offset))
                    if (night.correction != 0) {
                        // After the last check, a following clock change in its process may still
                        // move the held offset.
                        findRuleStep(night, processRules)
                            ?.let { steps.add(Step(it.first, false, it.second)) }
                    }
                } else {
                    when (val r = relateNights(night, next, processRules, zone)) {
                        Resolution.Unchanged -> steps.add(Step(night.instant, true, night.offset))
                        Resolution.SameOffset -> steps.add(Step(night.instant, false, night.offset))
                        is Resolution.Shift -> {
                            // The earlier offset is held until the shift, then the later night's
                            // offset.
                            steps.add(Step(night.instant, false, night.offset))
                            steps.add(Step(r.instant, false, next.offset))
                        }
                        /* The next night's offset starts at a midpoint between the two nights,
                        *  clamped to lie between their instants.
                        */
                        Resolution.Ambiguous -> {
                            steps.add(Step(night.instant, night.correction == 0, night.offset))
                            steps.add(Step(clampedMidpoint(night, next, zone),
                                next.correction == 0, next.offset))
                        }
                    }
                }
            }
            // Nights are ordered by observing-night date before instant, so their instants, and
            // the steps built from them, can be out of order. pieceIndexAt's binary search needs
            // this sort.
            steps.sortBy(Step::instant)
            return steps
        }

        private fun clampedMidpoint(night: Night, next: Night, zone: ZoneId): Instant {
            // With nights 3 days apart the gap is 1, so noon falls 2 days after the earlier night.
            // With consecutive nights the gap is 0, so noon falls on the later night's date.
            val calendarGap = (next.night.toEpochDay() - night.night.toEpochDay()) / 2
            val midDay = night.night.plusDays(calendarGap + 1)
            val noon = midDay.atTime(12, 0)
            val midpoint = noon.toInstant(zoneOffsetAt(night, noon, zone))
            // The midpoint is clamped to lie between the two instants. If next.instant were before
            // night.instant, the lower bound wins.
            return minOf(midpoint, next.instant).coerceAtLeast(night.instant)
        }

        private fun zoneOffsetAt(night: Night, time: LocalDateTime, zone: ZoneId): ZoneOffset = when (night.correction) {
            0 -> zone.rules.getOffset(time)
            else -> ZoneOffset.ofTotalSeconds(night.offset)
        }

        /**
         * Maps one consecutive pair of nights to the step arrangement it needs. The order matters:
         * equal corrections and offsets first, then the log's clock changes, then the zone's transitions.
        */
        private fun relateNights(
            earlier: Night,
            later: Night,
            processRules: Map<String, List<NinaClockChange>>,
            zone: ZoneId,
        ): Resolution = when {
            // When both nights run on the real zone, the zone's rules are followed between them.
            earlier.correction == 0 && later.correction == 0 -> Resolution.Unchanged
            earlier.offset == later.offset -> Resolution.SameOffset
            else -> earliestRuleInstant(earlier, later, processRules)
                ?.let { Resolution.Shift(it) }
                ?: nextRealZoneShift(earlier, later, zone)
                ?.let { Resolution.Shift(it) }
                ?: earlier.instant.takeIf {
                    // This step runs only for zones with no further transitions and for changes of
                    // at most one hour. Failing that, one night shifts at the later check and
                    // separate nights become Ambiguous.
                    zone.rules.nextTransition(it) == null && abs(later.offset - earlier.offset) <= 3600
                }?.let { findBoundaryInstant(earlier, later) }
                ?.let { Resolution.Shift(it) }
                ?: if (earlier.night == later.night) Resolution.Shift(later.instant)
                else Resolution.Ambiguous
        }

        private fun earliestRuleInstant(earlier: Night, later: Night, rules: Map<String, List<NinaClockChange>>): Instant? {
            // Only the clock changes of the earlier night's process are considered.
            val processRules = rules[earlier.process] ?: emptyList()
            return processRules.asSequence()
                .filter { earlier.offset - it.shift.seconds.toInt() == later.offset && it.isInEffect(earlier.offset) }
                .map { it.instantIn(earlier) }
                .filter { it.isAfter(earlier.instant) && !it.isAfter(later.instant) }
                .minOrNull()
        }

        // The earliest clock change after the last night, with the offset it leads to.
        private fun findRuleStep(correction: Night, rules: Map<String, List<NinaClockChange>>): Pair<Instant, Int>? {
            val startZone = ZoneOffset.ofTotalSeconds(correction.offset)
            val processRules = rules[correction.process] ?: emptyList()

            return processRules.asSequence()
                .filter { it.isInEffect(correction.offset) }
                .mapNotNull { rule ->
                    // Starts at the next whole hour after the change, if that falls between 00:00 and 04:59.
                    rule.instantWithStartOffset(correction.offset)
                        ?.takeIf { LocalDateTime.ofInstant(it, startZone).hour in 0..4 }
                        ?.let { it to correction.offset - rule.shift.seconds.toInt() }
                }
                .filter { it.first.isAfter(correction.instant) }
                .minByOrNull { it.first }
        }

        /** The real zone's single transition between two nights, when it explains their offset change. */
        private fun nextRealZoneShift(earlier: Night, later: Night, zone: ZoneId): Instant? {
            // Only the zone's first transition after the earlier check counts, and only if it
            // falls at or before the later check.
            val transition = zone.rules.nextTransition(earlier.instant) ?: return null
            if (transition.instant.isAfter(later.instant)) return null

            val shiftLength = transition.offsetAfter.totalSeconds - transition.offsetBefore.totalSeconds
            val nextTransition = zone.rules.nextTransition(transition.instant)
                .takeIf { it != null && !it.instant.isAfter(later.instant) }
            return when {
                // A second transition inside the same span makes the change unexplainable, so none
                // is picked.
                nextTransition != null -> null
                // For example, a 3600-second transition is accepted when the later offset is 3600
                // seconds above the earlier one. Within one night, any single transition is
                // accepted.
                earlier.night == later.night || shiftLength == later.offset - earlier.offset ->
                transition.instant
                else -> null
            }
        }

        /** The only 02:00 local time between the two nights, if there is exactly one. */
        private fun findBoundaryInstant(earlier: Night, later: Night): Instant? {
            val boundaryZone = ZoneOffset.ofTotalSeconds(earlier.offset)
            val lastNight = later.instant.atOffset(boundaryZone).toLocalDate()
            return generateSequence(earlier.instant.atOffset(boundaryZone).toLocalDate()) { date ->
                date.plusDays(1)
            }
                .takeWhile { !it.isAfter(lastNight) }
                .map { date ->
                    date.atTime(2, 0).toInstant(boundaryZone)
                }
                .filter { it.isAfter(earlier.instant) && !it.isAfter(later.instant) }
                .take(2).toList().singleOrNull()
        }

        private fun NinaClockChange.instantIn(night: Night): Instant =
            instantWithStartOffset(night.offset) ?: endInstant(night.offset)

        private fun NinaClockChange.instantWithStartOffset(offsetSeconds: Int): Instant? {
            val start = ZoneOffset.ofTotalSeconds(offsetSeconds)
            // Rounds up to the next whole hour, so 01:30 and 01:00 both give 02:00. The result
            // must not fall after the change's end.
            return from.truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant(start)
                .takeIf { it.isAfter(from.toInstant(start)) && !it.isAfter(endInstant(offsetSeconds)) }
        }

        /**
         * The end is read at the offset after the change, which is the start offset minus the
         * shift.
         */
        private fun NinaClockChange.endInstant(offsetSeconds: Int): Instant =
            to.toInstant(ZoneOffset.ofTotalSeconds(offsetSeconds - shift.seconds.toInt()))

        private fun NinaClockChange.isInEffect(evalOffset: Int): Boolean {
            // Forward changes, which the zone's own offset confirmed, always apply. Others apply
            // only when their start is a valid wall time at the evaluated offset.
            if (isForward()) return true
            val offset = ZoneOffset.ofTotalSeconds(evalOffset)
            val start = instantWithStartOffset(evalOffset) ?: return false
            return !DstGapChecker.isInDstGap(LocalDateTime.ofInstant(start, offset), offset)
        }
    }

    /** Offset steps within one observing night, starting at [firstOffset]. */
    class OffsetSchedule(
        private val firstOffset: Int,
        private val timeline: List<Pair<Instant, Int>>,
    ) {
        /** The offset in seconds at [instant]: the last step at or before it, else [firstOffset]. */
        fun offsetSecondsAt(instant: Instant): Int =
            timeline.lastOrNull { !it.first.isAfter(instant) }?.second ?: firstOffset

        /** The instant whose reading is [time]; several readings resolve to the latest when [latest], else the earliest. */
        fun toInstant(time: LocalDateTime, latest: Boolean): Instant {
            // Interval i of the offsets runs from timeline[i-1] to timeline[i], with index 0 at
            // firstOffset before the first step. A reading matches index i only when, read at that
            // offset, it lands inside that interval. Two matches mean an overlap, and none means a
            // gap.
            val offsets = listOf(firstOffset) + timeline.map { it.second }
            fun readAt(index: Int): Instant = time.toInstant(ZoneOffset.ofTotalSeconds(offsets[index]))
            val matches = offsets.indices.mapNotNull { index ->
                val instant = time.toInstant(ZoneOffset.ofTotalSeconds(offsets[index]))
                val start = if (index == 0) null else timeline[index - 1].first
                val end = timeline.getOrNull(index)?.first
                instant.takeIf { !(start != null && it.isBefore(start) || end != null && !it.isBefore(end)) }
            }
            if (matches.isNotEmpty()) return if (latest) matches.max() else matches.min()
            // In a gap, read with the offset before the step the reading skips over.
            val index = timeline.indices.firstOrNull {
                // For example, a step at T from 3600 to 7200 seconds. A reading one and a half
                // hours after T's old local time reads at or after T with 3600, but before T with
                // 7200. So the earlier offset is used, as java.time does in a gap.
                !readAt(it).isBefore(timeline[it].first) && readAt(it + 1).isBefore(timeline[it].first)
            }
            return readAt(index ?: 0)
        }
    }

    private val cache = ConcurrentHashMap<LocalDate, CacheEntry>()

    /**
     * The nullable schedule is wrapped because ConcurrentHashMap rejects null values, so "no
     * schedule" results are cached too.
     */
    private class CacheEntry(val schedule: OffsetSchedule?)

    /** Whether anything can move the offset off the zone's own rules. */
    val hasOverrides: Boolean get() = statedOffset != null || pieces.isNotEmpty()

    /** Index of the piece in force at [instant]; a piece starting exactly at it counts. */
    private fun pieceIndexAt(instant: Instant): Int {
        var lo = 0
        var hi = pieces.lastIndex
        while (lo < hi) {
            // Taking the upper middle lets lo = mid always progress. The search finds the last
            // piece starting at or before the instant. Callers check that pieces is non-empty
            // first, since an empty list would make pieces[0] throw.
            val mid = (lo + hi + 1) ushr 1
            if (pieces[mid].instant.isAfter(instant)) hi = mid - 1 else lo = mid
        }
        return lo
    }

    private fun offsetSecondsAt(instant: Instant): Int {
        val piece = pieces[pieceIndexAt(instant)]
        return if (piece.follow) zone.rules.getOffset(instant).totalSeconds else piece.offset
    }

    /** The night's offset schedule, or null when it follows the zone's rules; cached per date. */
    private fun scheduleFor(date: LocalDate): OffsetSchedule? {
        if (pieces.isEmpty()) return null
        cache[date]?.let { return it.schedule }
        val entry = CacheEntry(buildSchedule(date))
        // If two threads build at once, putIfAbsent keeps the first entry, and both return it.
        return (cache.putIfAbsent(date, entry) ?: entry).schedule
    }

    private fun buildSchedule(date: LocalDate): OffsetSchedule? {
        val windowStart = noonInstant(date)
        val windowEnd = noonInstant(date.plusDays(1))
        val firstPiece = pieceIndexAt(windowStart)
        // Subtracting a nanosecond makes a piece starting exactly at next noon belong to the next
        // night.
        val lastPiece = maxOf(firstPiece, pieceIndexAt(windowEnd.minusNanos(1)))
        // Pieces that all follow the zone leave its rules untouched.
        if ((firstPiece..lastPiece).all { pieces[it].follow }) return null

        val candidates = TreeSet<Instant>()
        // Starts of the pieces beginning inside the window.
        for (index in firstPiece + 1..lastPiece) candidates.add(pieces[index].instant)
        // The zone's own transitions inside the window.
        var next = zone.rules.nextTransition(windowStart)
        while (next != null && next.instant.isBefore(windowEnd)) {
            candidates.add(next.instant)
            next = zone.rules.nextTransition(next.instant)
        }

        val firstOffset = offsetSecondsAt(windowStart)
        val timeline = ArrayList<Pair<Instant, Int>>()
        var currentOffset = firstOffset
        for (instant in candidates) {
            val offset = offsetSecondsAt(instant)
            // Only candidates where the offset really changes become steps.
            if (offset != currentOffset) {
                timeline.add(instant to offset)
                currentOffset = offset
            }
        }
        // No schedule is needed when every boundary reads the zone's own offset.
        val samples = sequenceOf(windowStart) + candidates.asSequence()
        // A night whose offsets all match the zone needs no schedule, even when held pieces cover
        // it.
        val simple = samples.all { offsetSecondsAt(it) == zone.rules.getOffset(it).totalSeconds }
        return if (simple) null else OffsetSchedule(firstOffset, timeline)
    }

    /** Noon on [night], read through the pieces. */
    private fun noonInstant(night: LocalDate): Instant {
        val noon = night.atTime(12, 0)
        // Noon is first placed by the zone's rules, then re-read with the offset the pieces give
        // there.
        val instant = noon.atZone(zone).toInstant()
        return noon.toInstant(ZoneOffset.ofTotalSeconds(offsetSecondsAt(instant)))
    }

    /** Whether [date] runs on an offset schedule that differs from the zone's own rules. */
    fun dateHasSchedule(date: LocalDate): Boolean = fixedOffset == null && scheduleFor(date) != null

    /** The offset in force during [night] at [instant]. */
    private fun offsetOnNight(night: LocalDate, instant: Instant): ZoneOffset =
        scheduleFor(night)?.let { ZoneOffset.ofTotalSeconds(it.offsetSecondsAt(instant)) }
            ?: zone.rules.getOffset(instant)

    /**
     * The offset in force at [instant].
     *
     * The observing night is first taken from the zone's offset; if the night's own offset
     * places the instant in another night, that night's offset is used when it agrees.
     */
    fun offsetAt(instant: Instant): ZoneOffset {
        fixedOffset?.let { return it }
        val zoned = zone.rules.getOffset(instant)
        if (pieces.isEmpty()) return zoned
        // The night is first taken from the zone's offset. If that night's offset places the
        // instant in another night, that night's offset wins, but only when it confirms its own
        // night. Otherwise the first answer stays.
        val preBoundary = NightDate.observingNight(LocalDateTime.ofInstant(instant, zoned))
        val voteTwo = offsetOnNight(preBoundary, instant)
        val voteZero = NightDate.observingNight(LocalDateTime.ofInstant(instant, voteTwo))
        if (voteZero == preBoundary) return voteTwo
        val voteThree = offsetOnNight(voteZero, instant)
        return if (NightDate.observingNight(LocalDateTime.ofInstant(instant, voteThree)) == voteZero) voteThree else voteTwo
    }

    /** The offset at 18:00 on [date]. */
    fun eveningOffset(date: LocalDate): ZoneOffset = offsetAt(toInstant(date.atTime(18, 0)))

    /** [instant] read as local time at the offset in force. */
    fun localTime(instant: Instant): LocalDateTime = instant.atOffset(offsetAt(instant)).toLocalDateTime()

    /** The span between the earliest and latest instant that read as [time]. */
    fun ambiguityDuration(time: LocalDateTime): Duration =
        Duration.between(toInstant(time), toInstant(time, true))

    /** Whether a transition of the zone lies between [first] and [second]. */
    fun spansTransition(first: LocalDateTime, second: LocalDateTime): Boolean {
        if (fixedOffset != null) return false
        // Subtracting a nanosecond counts a transition exactly at first, because nextTransition
        // looks strictly after.
        val next = zone.rules.nextTransition(toInstant(first).minusNanos(1)) ?: return false
        return !next.instant.isAfter(toInstant(second, true))
    }

    /**
     * The instant whose local reading is [time]. Where several instants read alike, [latest]
     * picks the later one, else the earlier one.
     */
    fun toInstant(time: LocalDateTime, latest: Boolean = false): Instant {
        fixedOffset?.let { return time.toInstant(it) }
        // The schedule is chosen by the observing night of the local reading itself.
        if (pieces.isNotEmpty()) scheduleFor(NightDate.observingNight(time))?.let { return it.toInstant(time, latest) }
        val zoned = time.atZone(zone)
        // In a gap, java.time moves the reading later by the gap length. In an overlap, latest
        // picks the later offset.
        return (if (latest) zoned.withLaterOffsetAtOverlap() else zoned.withEarlierOffsetAtOverlap()).toInstant()
    }
}

/** The name the log reader, the clocks and the report give this resolver. */
typealias NightZoneResolver = TabContent
