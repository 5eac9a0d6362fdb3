/*
 * Builds sorted lists and sequence arrays from a NinaProcessLog's spans, points and triggers once,
 * at construction, and then answers window queries against them. getSegments pairs consecutive
 * completed spans from the same observing night into NightWindow gaps. A gap is time-based when no
 * clock shift applies; otherwise it is sequence-based, and the summed shift becomes its tolerance.
 * Query methods then choose between time lists and sequence arrays, depending on whether the
 * window carries both endpoint spans and useEvents. buildIntervals pairs sky-flat capture markers
 * with image saves, and its result is merged with flat-exposure spans. Property initializers run
 * in order, and later ones read earlier ones, so their order matters.
 */
package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

class NightLogAnalyzer(val source: NinaProcessLog) {

    /**
     * Completed spans ordered by start time; these are the anchors for getSegments, isParked,
     * isWithinSafeWindow and calcExposureSeconds.
     */
    val validEvents = source.spans
        .filter { it.isCompletedItem() }
        .sortedWith(
            Comparator { a, b ->
                a.start.compareTo(b.start)
            },
        )

    /**
     * Light ITEM spans ordered by start; sortedItemStarts mirrors this list index for index, so a
     * position found in the times also indexes here.
     */
    val sortedItems = source.spans
        .filter { it.kind == SpanKind.ITEM && it.exposure?.isLight == true }
        .sortedWith(
            Comparator { a, b ->
                a.start.compareTo(b.start)
            },
        )
    private val sortedItemStarts: List<LocalDateTime> = sortedItems.map { it.start }
    /**
     * Flat-exposure ITEM spans; each one becomes a NinaWindow in intervals.
     */
    private val pendingItems = source.spans
        .filter { it.kind == SpanKind.ITEM && it.exposure?.isFlat == true }
        .sortedWith(
            Comparator { a, b ->
                a.start.compareTo(b.start)
            },
        )
    /**
     * Mount-flip points ordered by timestamp, with sequence breaking ties, so that
     * getSpacedRecords walks them in a stable order.
     */
    private val timestampedRecords = source.points
        .filterIsInstance<NinaMountFlipStep>()
        .sortedWith(
            compareBy<NinaMountFlipStep> { it.timestamp }.thenBy { it.sequence },
        )
    private val recordTimes = timestampedRecords.map { it.timestamp }
    /**
     * STARTED triggers whose name matches pattern; their start times join eventTimes and their
     * seqs join recordIds.
     */
    private val startedMessages = source.triggers
        .filter { it.kind == TriggerEventKind.STARTED && pattern.containsMatchIn(it.trigger) }

    // flip records together with the starts of flip-related triggers
    private val eventTimes = (recordTimes + startedMessages.map { it.at }).sorted()

    /**
     * Safety interrupt times, sorted for the time-based search in containsPointIn; they also feed
     * parkTimes.
     */
    val pointTimes: List<LocalDateTime> = source.points
        .filterIsInstance<SafetyInterrupt>()
        .map { it.timestamp }
        .sorted()

    /**
     * Safety states ordered by timestamp, with sequence breaking ties.
     */
    val timedValues = source.points
        .filterIsInstance<SafetyState>()
        .sortedWith(compareBy<SafetyState> { it.timestamp }.thenBy { it.sequence })

    val sourceTimes: List<LocalDateTime> = source.launchAndConnectionTimes
    /**
     * Times of triggers matching NameMatcher.unsafePattern, sorted for hasMessageBetween.
     */
    private val messageTimes = source.triggers
        .filter { NameMatcher.unsafePattern.containsMatchIn(it.trigger) }
        .map { it.at }
        .sorted()

    // sequence-based analogues of the time lists
    private val messageIds = source.triggers
        .filter { NameMatcher.unsafePattern.containsMatchIn(it.trigger) }
        .map { it.seq }.sorted().toLongArray()
    /**
     * Safety interrupt seqs: the sequence-based counterpart of pointTimes.
     */
    private val pointIds = source.points
        .filterIsInstance<SafetyInterrupt>()
        .map { it.sequence }.sorted().toLongArray()
    /**
     * Seqs of flip records and flip-related triggers: the sequence-based counterpart of
     * eventTimes, read by buildSegment.
     */
    private val recordIds = (timestampedRecords.map { it.sequence } +
        startedMessages.map { it.seq })
        .sorted()
        .toLongArray()

    /**
     * Park moments are safety interrupt times plus the end times of finished ParkScope spans;
     * isParked searches them.
     */
    private val parkTimes: List<LocalDateTime> = (pointTimes +
        source.spans
            .filter { it.nodeClass == "ParkScope" && it.outcome == SpanOutcome.FINISHED }
            .map { it.end })
        .sorted()
    /**
     * associateBy keeps the last span when a seq is duplicated.
     */
    val eventsById = source.spans.associateBy { it.seq }
    /**
     * All span seqs in ascending order, the input to findNextEventId's binary search.
     */
    private val eventIds = source.spans.map { it.seq }.sorted().toLongArray()

    /**
     * Points in sequence order; buildIntervals walks this list twice.
     */
    val markers: List<NinaEvent> =
        source.points.sortedWith(Comparator { a, b ->
            a.sequence.compareTo(b.sequence)
        })
    /**
     * ITEM spans that no span names as its parent, ordered by start time.
     */
    val unlinkedItems = run {
        val parentIds: Set<Long> = source.spans.mapNotNull { it.parentSeq }.toHashSet()
        source.spans
            .filter { it.kind == SpanKind.ITEM && it.seq !in parentIds }
            .sortedWith(
                Comparator { a, b ->
                    a.start.compareTo(b.start)
                },
            )
    }
    /**
     * SwitchFilter items in seq order; findLabelAt takes the last one below a given seq.
     */
    private val switchFilterEvents = source.spans
        .filter { it.kind == SpanKind.ITEM && it.nodeClass == "SwitchFilter" }
        .sortedWith(
            Comparator { a, b ->
                a.seq.compareTo(b.seq)
            },
        )
    /**
     * Flat-exposure spans and reconstructed sky-flat captures, merged into one list ordered by
     * start.
     */
    val intervals: List<NinaWindow> = (
        pendingItems.map { NinaWindow(getEventLabel(it), it.start, it.end, it.outcome) } +
            buildIntervals()
        ).sortedWith(
        Comparator { a, b ->
            a.start.compareTo(b.start)
        },
    )
    private val unlinkedItemTimes = unlinkedItems.map { it.start }
    /**
     * Leaf items re-sorted by seq, with unlinkedIds mirroring them, so that buildSegment can scan
     * a seq range.
     */
    private val unlinkedItemsById = unlinkedItems.sortedWith(
        Comparator { a, b ->
            a.seq.compareTo(b.seq)
        },
    )
    private val unlinkedIds = unlinkedItemsById.map { it.seq }.toLongArray()
    /**
     * Observing nights that contain a forward clock change; in these nights a zero summed shift
     * still takes the sequence-based path in getSegments.
     */
    private val flaggedDates = source.clockChanges
        .filter { it.isForward() }
        .map { NightDate.observingNight(it.to) }
        .toSet()
    /**
     * Light items by seq, with sortedItemIds mirroring them, for getEventsWithin.
     */
    private val sortedItemsById = sortedItems.sortedWith(
        Comparator { a, b ->
            a.seq.compareTo(b.seq)
        },
    )
    private val sortedItemIds = sortedItemsById.map { it.seq }.toLongArray()

    /**
     * Produces at most one window per consecutive pair of completed spans; pairs that overlap,
     * cross a night or fail buildSegment produce nothing.
     */
    fun getSegments(): List<NightWindow> {
        // When clock changes exist, wall times can run backwards, so pairs are taken in seq order
        // instead of start order.
        val events = if (source.clockChanges.isEmpty()) {
            validEvents
        } else {
            validEvents.sortedWith(
                Comparator { a, b ->
                    a.seq.compareTo(b.seq)
                },
            )
        }
        return events.zipWithNext().flatMap { (a, b) ->
            if (NightDate.observingNight(a.start) != NightDate.observingNight(b.start)) {
                return@flatMap emptyList()
            }
            val drawn = a.end
            // Zero whenever the log has no clock changes.
            val elapsed = sumDurationBetween(a.seq, b.seq)
            // Example: a ends at 22:10, b starts at 22:40, with no shift and an unflagged night,
            // so the window is the plain time gap 22:10–22:40.
            val estimated = elapsed.isZero &&
                NightDate.observingNight(a.start) !in flaggedDates
            if (estimated) {
                if (b.start.isBefore(drawn)) {
                    return@flatMap emptyList()
                }
                val free = ArrayList<NinaSpan>()
                // Collects leaf items from lowerBound's index for drawn onwards, stopping at the
                // first one that does not start before b.start; light frames are excluded.
                var k = unlinkedItemTimes.lowerBound(drawn)
                while (k < unlinkedItems.size && unlinkedItemTimes[k].isBefore(b.start)) {
                    val item = unlinkedItems[k++]
                    if (item.exposure?.isLight != true) free.add(item)
                }
                // A flip time no later than b.start, searched from drawn, marks the gap as
                // crossing.
                val faulted = eventTimes.lowerBound(drawn).let {
                    it < eventTimes.size && !eventTimes[it].isAfter(b.start)
                }
                return@flatMap listOf(
                    NightWindow(this, drawn, b.start, free, faulted, a, b),
                )
            }
            // A null from buildSegment drops the pair.
            buildSegment(a, b, elapsed)?.let { listOf(it) } ?: emptyList()
        }
    }

    /**
     * Builds a sequence-bounded window. Example: b starts at 01:30 and elapsed is +1h, so end is
     * 02:30; if a had ended at 02:45, end would fall before drawn and the result would be null.
     */
    private fun buildSegment(
        a: NinaSpan,
        b: NinaSpan,
        elapsed: Duration,
    ): NightWindow? {
        val drawn = a.end
        val end = b.start.plus(elapsed)
        if (end.isBefore(drawn)) {
            return null
        }
        val free = ArrayList<NinaSpan>()
        // Scans the seq-sorted leaf items below b.seq, starting at lowerBoundLong's index for
        // a.seq, and skips light frames.
        var k = unlinkedIds.lowerBoundLong(a.seq)
        while (k < unlinkedIds.size && unlinkedIds[k] < b.seq) {
            val item = unlinkedItemsById[k++]
            if (item.exposure?.isLight != true) free.add(item)
        }
        // crossesNight comes from existsBelow over the flip record and trigger seqs between a.seq
        // and b.seq.
        val faulted = recordIds.existsBelow(a.seq, b.seq)
        // useEvents = true makes later queries on this window use seqs rather than times.
        return NightWindow(
            sequence = this,
            start = drawn,
            end = end,
            tolerance = elapsed,
            triggers = free,
            crossesNight = faulted,
            startEvent = a,
            endEvent = b,
            useEvents = true,
        )
    }

    /**
     * Falls back to time-based lookup unless the window has useEvents and both endpoint spans.
     */
    fun getEventsWithin(window: NightWindow): List<NinaSpan> {
        val a = window.startEvent
        val b = window.endEvent
        if (!window.useEvents || a == null || b == null) {
            return getEventsBetween(window.start, window.end)
        }
        val result = ArrayList<NinaSpan>()
        var k = sortedItemIds.lowerBoundLong(a.seq)
        while (k < sortedItemIds.size && sortedItemIds[k] < b.seq) {
            result.add(sortedItemsById[k++])
        }
        return result
    }

    /**
     * Scans from lowerBound's index for start and stops at the first start not before end, so end
     * is exclusive.
     */
    fun getEventsBetween(
        start: LocalDateTime,
        end: LocalDateTime,
    ): List<NinaSpan> {
        val result = ArrayList<NinaSpan>()
        var k = sortedItemStarts.lowerBound(start)
        while (k < sortedItems.size && sortedItemStarts[k].isBefore(end)) {
            result.add(sortedItems[k++])
        }
        return result
    }

    fun getRecordTimes(): List<LocalDateTime> = getSpacedRecords().map { it.timestamp }
    /**
     * Keeps a record only when it comes more than gapTolerance after the record before it.
     * Example: 00:00, 00:08, 00:15, 00:30 keeps 00:00 and 00:30.
     */
    fun getSpacedRecords(): List<NinaMountFlipStep> {
        val accepted = ArrayList<NinaMountFlipStep>()
        var previous: LocalDateTime? = null
        for (event in timestampedRecords) {
            if (previous == null || Duration.between(previous, event.timestamp) > gapTolerance) {
                accepted.add(event)
            }
            // previous advances on every record, accepted or not, so a steady run of close records
            // collapses into its first one.
            previous = event.timestamp
        }
        return accepted
    }

    /**
     * Uses the same fallback rule as getEventsWithin: seq range when possible, otherwise the
     * window's times.
     */
    fun containsMessage(window: NightWindow): Boolean {
        val a = window.startEvent
        val b = window.endEvent
        if (!window.useEvents || a == null || b == null) {
            return hasMessageBetween(window.start, window.end)
        }
        return messageIds.existsBelow(a.seq, b.seq)
    }

    fun containsPointIn(window: NightWindow): Boolean {
        val a = window.startEvent
        val b = window.endEvent
        if (!window.useEvents || a == null || b == null) {
            // The time-based check includes window.end, because it uses !isAfter.
            val index = pointTimes.lowerBound(window.start)
            return index < pointTimes.size && !pointTimes[index].isAfter(window.end)
        }
        return pointIds.existsBelow(a.seq, b.seq)
    }

    fun hasMessageBetween(
        start: LocalDateTime,
        end: LocalDateTime,
    ): Boolean {
        val index = messageTimes.lowerBound(start)
        return index < messageTimes.size && !messageTimes[index].isAfter(end)
    }

    /**
     * Takes the last completed span that ended by time; the result is true if any park moment lies
     * between that span's end and time, both inclusive. With no such span, the result is false.
     */
    fun isParked(time: LocalDateTime): Boolean {
        val anchor = validEvents.findLast { !it.end.isAfter(time) } ?: return false
        return parkTimes.any { !it.isBefore(anchor.end) && !it.isAfter(time) }
    }

    /**
     * Example: eventIds [3, 7, 9] and id 7 give next 9, so end 10 returns true and end 9 returns
     * false.
     */
    fun hasNextEventBefore(
        id: Long,
        end: Long,
    ): Boolean {
        val next = findNextEventId(id) ?: return false
        return next < end
    }

    private fun findNextEventId(id: Long): Long? {
        // first span id strictly greater than the given one
        var low = 0
        var high = eventIds.size
        while (low < high) {
            // ushr keeps the midpoint correct even if low + high overflows Int.
            val mid = (low + high) ushr 1
            if (eventIds[mid] <= id) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        // Null when no seq is greater than id.
        return eventIds.getOrNull(low)
    }

    /**
     * Returns ancestors nearest first; the walk stops at a missing parent or after 64 entries,
     * which also bounds a cyclic chain.
     */
    fun getParentChain(e: NinaSpan): List<NinaSpan> {
        val result = ArrayList<NinaSpan>()
        var parentId = e.parentSeq
        while (parentId != null && result.size < 64) {
            val parent = eventsById[parentId] ?: break
            result.add(parent)
            parentId = parent.parentSeq
        }
        return result
    }

    fun addElapsed(
        a: NinaSpan,
        endSeq: Long,
        time: LocalDateTime,
    ): LocalDateTime = time.plus(sumDurationBetween(a.seq, endSeq))
    /**
     * Sums each clock change whose firstSeq lies in (firstSeq, secondSeq]. Example: changes at 50
     * (+1h) and 120 (−1h) over the range 40..100 give +1h.
     */
    fun sumDurationBetween(
        firstSeq: Long,
        secondSeq: Long,
    ): Duration {
        if (source.clockChanges.isEmpty()) {
            return Duration.ZERO
        }
        var total = Duration.ZERO
        for (record in source.clockChanges) {
            if (record.firstSeq > firstSeq && record.firstSeq <= secondSeq) {
                total = total.plus(record.shift)
            }
        }
        return total
    }

    /**
     * A span's own filter takes precedence; otherwise the label is inherited from the last filter
     * switch before it.
     */
    fun getEventLabel(e: NinaSpan): String? {
        return e.filter ?: findLabelAt(e.seq)
    }

    private fun findLabelAt(seq: Long): String? {
        val prior = switchFilterEvents.findLast { it.seq < seq } ?: return null
        // An unfinished last switch yields null; the method does not fall back to an earlier
        // switch.
        return if (prior.outcome == SpanOutcome.FINISHED) prior.filter else null
    }

    /**
     * True when a flip time falls after the later of two anchors and no later than the span's
     * start. The anchors are the last completed span's end and the last CenterAndRotate start.
     * With neither anchor, LocalDateTime.MIN admits any earlier flip.
     */
    fun isWithinSafeWindow(spanEvent: NinaSpan): Boolean {
        val prior = validEvents.findLast { !it.end.isAfter(spanEvent.start) }?.end
        val pointing = unlinkedItems.findLast {
            it.nodeClass == "CenterAndRotate" && it.start.isBefore(spanEvent.start)
        }?.start
        val latestAnchor = listOfNotNull(prior, pointing).maxOrNull() ?: LocalDateTime.MIN
        return eventTimes.any {
            it.isAfter(latestAnchor) && !it.isAfter(spanEvent.start)
        }
    }

    /**
     * The limit is the first light start at or after span.end, or span.end plus 30 minutes if
     * there is none. The result is the end of the first StartGuiding leaf that starts before the
     * limit, or span.end when no such leaf exists.
     */
    fun findGuideStart(span: NinaSpan): LocalDateTime {
        val center = sortedItemStarts.firstOrNull { !it.isBefore(span.end) }
            ?: span.end.plus(fallbackDuration)
        val guide = unlinkedItems.firstOrNull {
            it.nodeClass == "StartGuiding" &&
                !it.start.isBefore(span.end) &&
                it.start.isBefore(center)
        }
        return guide?.end ?: span.end
    }

    /**
     * Seconds from the previous exposure's end to the next centering point, minus autofocus runs
     * that fit wholly inside that interval.
     */
    fun calcExposureSeconds(
        a: NinaSpan,
        previousFrameEnd: LocalDateTime,
    ): Double {
        val prev = validEvents.findLast { it.start.isBefore(a.start) }
        // Example: prev starts at 22:00 with 120 s exposure, ends at 22:03, and a starts at 22:05,
        // giving prevEnd 22:02. If prev started at or before previousFrameEnd, a.start is used.
        val prevEnd = if (prev != null && prev.start.isAfter(previousFrameEnd)) {
            minOf(
                minOf(prev.start.plusNanos(((prev.exposure?.exposureSec ?: prev.durationSeconds) * 1_000_000_000).toLong()), prev.end),
                a.start,
            )
        } else {
            a.start
        }
        // The next light start is accepted only within 30 minutes of a.end; otherwise
        // findGuideStart supplies the point.
        val center = sortedItemStarts.firstOrNull { !it.isBefore(a.end) }
            ?.takeIf { !it.isAfter(a.end.plus(fallbackDuration)) }
            ?: findGuideStart(a)
        var undercount = 0.0
        for (spanEvent in unlinkedItems) {
            if (spanEvent.nodeClass == "RunAutofocus" &&
                !spanEvent.start.isBefore(prevEnd) &&
                !spanEvent.end.isAfter(center)
            ) {
                undercount += spanEvent.durationSeconds
            }
        }
        return Duration.between(prevEnd, center).toNanos() / 1_000_000_000.0 - undercount
    }

    /**
     * Reconstructs sky-flat capture windows from point markers in two passes: one assigns each
     * capture to a run, and one pairs captures with image saves.
     */
    private fun buildIntervals(): List<NinaWindow> {
        val captureStarts = markers.filterIsInstance<SkyFlatRunStarted>()
        if (captureStarts.isEmpty()) {
            return emptyList()
        }
        val flatDeviceEvents = source.spans
            .filter {
                it.kind == SpanKind.CONTAINER &&
                    it.nodeClass.endsWith("FlatDevice.SkyFlat")
            }
            .sortedWith(
                Comparator { a, b ->
                    a.seq.compareTo(b.seq)
                },
            )
        // boundaryId is the smaller of the next run's seq and the next span seq; boundaryEvent is
        // the latest SkyFlat container before the run that is still open at the run's timestamp.
        val boundaries = captureStarts.mapIndexed { index, start ->
            val nextStart = captureStarts.getOrNull(index + 1)?.sequence ?: Long.MAX_VALUE
            val nextItem = findNextEventId(start.sequence) ?: Long.MAX_VALUE
            start.sequence to Boundary(
                boundaryId = minOf(nextStart, nextItem),
                boundaryEvent = flatDeviceEvents.findLast {
                    it.seq < start.sequence && !start.timestamp.isAfter(it.end)
                },
            )
        }
        // First pass: each capture placed by findSegmentFor opens a segment, and a search frame
        // marks the latest such segment finished, which excludes it from pairing.
        val openByCapture = HashMap<Long, OpenSegment>()
        var current: OpenSegment? = null
        for (e in markers) {
            when (e) {
                is NinaCaptureStarted -> {
                    current = findSegmentFor(boundaries, e)?.let { span ->
                        val segment = OpenSegment(e, span)
                        openByCapture[e.sequence] = segment
                        segment
                    }
                }

                is SkyFlatSearchFrame -> current?.finished = true
                else -> {
                }
            }
        }
        val pending = ArrayDeque<OpenSegment>()
        val finished = ArrayList<OpenSegment>()
        val pairedEnds = ArrayList<NinaWindow>()
        for (e in markers) {
            when (e) {
                is NinaCaptureStarted -> openByCapture[e.sequence]
                    ?.takeIf { !it.finished }
                    ?.let { pending.addLast(it) }

                is NinaImageSaved -> {
                    while (true) {
                        val candidate = pending.firstOrNull() ?: break
                        // Example: expected end 22:00:30 plus 5 minutes is 22:05:30, before a save
                        // at 22:06, so that capture is given up on.
                        if (!candidate.endOf.plus(settleDuration).isBefore(e.at)) {
                            break
                        }
                        finished.add(pending.removeFirst())
                    }
                    val match = pending.firstOrNull()
                    // The front capture pairs only if its exposure had ended by the time of the
                    // save.
                    if (match != null && !match.endOf.isAfter(e.at)) {
                        pending.removeFirst()
                        pairedEnds.add(
                            NinaWindow(
                                match.marker.filter ?: findLabelAt(match.marker.sequence),
                                match.marker.timestamp,
                                e.at,
                                SpanOutcome.FINISHED,
                            ),
                        )
                    }
                }

                else -> {
                }
            }
        }

        // Unpaired captures under a finished container are dropped; others get a window to the
        // container's end, or a zero-length INTERRUPTED window when there is no container.
        for (pendingItem in finished + pending) {
            val spanEvent = pendingItem.span.boundaryEvent
            if (spanEvent?.outcome != SpanOutcome.FINISHED) {
                pairedEnds.add(
                    NinaWindow(
                        pendingItem.marker.filter ?: findLabelAt(pendingItem.marker.sequence),
                        pendingItem.marker.timestamp,
                        spanEvent?.end ?: pendingItem.marker.timestamp,
                        spanEvent?.outcome ?: SpanOutcome.INTERRUPTED,
                    ),
                )
            }
        }
        return pairedEnds
    }

    class OpenSegment(
        val marker: NinaCaptureStarted,
        val span: Boundary,
        var finished: Boolean = false,
    ) {
        /**
         * Capture timestamp plus the exposure length, converted to nanoseconds.
         */
        val endOf: LocalDateTime
            get() = marker.timestamp.plusNanos((marker.exposureSec * 1_000_000_000).toLong())
    }

    class Boundary(
        val boundaryId: Long,
        val boundaryEvent: NinaSpan?,
    )

    companion object {
        val pattern = Regex("flip|meridian", RegexOption.IGNORE_CASE)
        private val gapTolerance = Duration.ofMinutes(10)
        private val settleDuration = Duration.ofMinutes(5)
        private val fallbackDuration = Duration.ofMinutes(30)
        /**
         * Uses the last run started before the capture; the capture must come before that run's
         * boundaryId and no later than its container's end.
         */
        private fun findSegmentFor(candidates: List<Pair<Long, Boundary>>, capture: NinaCaptureStarted): Boundary? {
            val span = candidates.findLast { it.first < capture.sequence }?.second
            if (span == null || capture.sequence >= span.boundaryId) {
                return null
            }
            return span.takeIf { it.boundaryEvent == null || !capture.timestamp.isAfter(it.boundaryEvent.end) }
        }
    }
}
