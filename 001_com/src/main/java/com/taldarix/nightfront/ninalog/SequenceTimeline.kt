package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime

class SequenceTimeline(val source: NinaProcessLog) {

    // sorted by startTime
    val flaggedEntries: List<LogEntry2> = source.spans
        .filter { it.isFlagged }
        .sortedBy { it.startTime }

    // items whose flags mark them as flagged — sorted by startTime
    val flaggedItems: List<LogEntry2> = source.spans
        .filter { it.type == EntryType.ITEM && it.flags?.flagged == true }
        .sortedBy { it.startTime }

    // parallel startTime list for binary lookup
    private val startTimes: List<LocalDateTime> = flaggedItems.map { it.startTime }

    // items whose flags mark guiding — sorted by startTime
    private val guidingItems: List<LogEntry2> = source.spans
        .filter { it.type == EntryType.ITEM && it.flags?.guiding == true }
        .sortedBy { it.startTime }

    // times of TimedValue points, sorted
    private val valueTimes: List<LocalDateTime> = source.points
        .filterIsInstance<TimedValue>()
        .map { it.time }
        .sorted()

    // value times plus started flip/meridian triggers, sorted
    private val activeTimes: List<LocalDateTime> = (
        valueTimes +
            source.triggers
                .filter { it.state == EventState.STARTED && flipPattern.containsMatchIn(it.text) }
                .map { it.time }
        ).sorted()

    // times of TimeMarker points, sorted
    val markerTimes: List<LocalDateTime> = source.points
        .filterIsInstance<TimeMarker>()
        .map { it.time }
        .sorted()

    // trigger times whose text matches the guiding pattern, sorted
    private val guideTimes: List<LocalDateTime> = source.triggers
        .filter { GuidingEvents.pattern.containsMatchIn(it.text) }
        .map { it.time }
        .sorted()

    // marker times plus end times of finished ParkScope entries, sorted
    private val parkTimes: List<LocalDateTime> = (markerTimes +
        source.spans
            .filter { it.name == "ParkScope" && it.status == EntryStatus.FINISHED }
            .map { it.endTime }).sorted()

    // all entries by id — used for parent-chain traversal
    val entriesById: Map<Long, LogEntry2> = source.spans.associateBy { it.id }

    // sorted offset array for binary-search-based findNextOffset
    private val sortedIds: LongArray = source.spans.map { it.id }.sorted().toLongArray()

    /**
     * This must stay above intervals. computeIntervals reads directives, sortedIds and
     * switchFilters while the constructor runs.
     */
    val directives: List<Directive> = source.points
        .sortedBy { it.offset }

    // items that no entry names as its parent, sorted by startTime
    val orphanItems: List<LogEntry2> = run {
        // A HashSet keeps the per-item parent lookup constant time.
        val parentIds = source.spans.mapNotNullTo(HashSet()) { it.parentId }
        source.spans
            .filter { it.type == EntryType.ITEM && it.id !in parentIds }
            .sortedBy { it.startTime }
    }

    // SwitchFilter items, sorted by id
    private val switchFilters: List<LogEntry2> = source.spans
        .filter { it.type == EntryType.ITEM && it.name == "SwitchFilter" }
        .sortedBy { it.id }

    // guiding items plus intervals computed from the directives, sorted by start time
    val intervals: List<Interval> = (
        guidingItems.map { Interval(getDisplayName(it), it.startTime, it.endTime, it.status) } +
        computeIntervals()
    )
        .sortedBy { it.start }

    // gaps between consecutive flagged entries with the same date key,
    // each with the unflagged orphan items starting inside the gap
    val periods: List<Period>
        get() = mutableListOf<Period>().also {
            // If a ends after b starts, then start is after end. That period gets no items and
            // hasRestart is false.
            flaggedEntries.zipWithNext()
                .filter { (a, b) -> SessionDates.formatDateTime(a.startTime) == SessionDates.formatDateTime(b.startTime) }
                .forEach { (a, b) ->
                val start = a.endTime
                val end = b.startTime
                val items = mutableListOf<LogEntry2>()
                var j = lowerBoundIndex(itemStartTimes, start)
                while (j < orphanItems.size && itemStartTimes[j].isBefore(end)) {
                    // j advances inside the index expression, so j - 1 is the item just tested.
                    // Items that are flagged are passed over but still consumed.
                    if (orphanItems[j++].flags?.flagged != true) items.add(orphanItems[j - 1])
                }
                val jIdx = lowerBoundIndex(activeTimes, start)
                // Both bounds are inclusive, so an active time exactly at start or end counts.
                val hasRestart = jIdx < activeTimes.size && !activeTimes[jIdx].isAfter(end)
                it.add(Period(this, start, end, items, hasRestart))
                }
        }

    /**
     * This is declared below periods, which is fine because periods is a getter run only after
     * construction. The list is index-parallel to orphanItems.
     */
    private val itemStartTimes: List<LocalDateTime> = orphanItems.map { it.startTime }

    // value times more than GAP_THRESHOLD after the previous one; the first always counts
    val longGaps: List<LocalDateTime>
        get() {
            val result = mutableListOf<LocalDateTime>()
            var prev: LocalDateTime? = null
            for (t in valueTimes) {
                // The comparison is strictly greater. Example: times 20:00, 20:05 and 20:16 yield
                // 20:00 and 20:16.
                if (prev == null || Duration.between(prev, t) > GAP_THRESHOLD) result.add(t)
                prev = t
            }
            return result
        }

    // true if the first guide time at or after start is not after end
    fun hasEventBetween(start: LocalDateTime, end: LocalDateTime): Boolean {
        val i = lowerBoundIndex(guideTimes, start)
        return i < guideTimes.size && !guideTimes[i].isAfter(end)
    }

    // true if the next known id after offset exists and is below limit
    fun isNextOffsetBefore(offset: Long, limit: Long): Boolean {
        val next = findNextOffset(offset)
        // A missing next id counts as false.
        return next != null && next < limit
    }

    // smallest known offset strictly after 'offset'; used to bound interval lookahead
    private fun findNextOffset(offset: Long): Long? {
        var lo = 0
        var hi = sortedIds.size
        while (lo < hi) {
            // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // Using <= skips equal ids, so the result is strictly greater than offset. It is null
            // when offset is at or beyond the largest id.
            if (sortedIds[mid] <= offset) lo = mid + 1 else hi = mid
        }
        return if (lo < sortedIds.size) sortedIds[lo] else null
    }

    // walk the parents of entry toward the root; at most 64 entries
    fun getParentChain(entry: LogEntry2): List<LogEntry2> {
        val result = mutableListOf<LogEntry2>()
        var current = entry.parentId?.let { entriesById[it] }
        // The cap of 64 also ends the walk if parent ids form a cycle.
        while (current != null && result.size < 64) {
            result.add(current)
            current = current.parentId?.let { entriesById[it] }
        }
        return result
    }

    fun getDisplayName(entry: LogEntry2): String? = entry.label ?: findFinishedName(entry.id)

    // label of the last SwitchFilter item before entryId; null if there is none or it is not finished
    private fun findFinishedName(entryId: Long): String? {
        // This takes the highest-id SwitchFilter below entryId. If that one is unfinished, the
        // result is null and earlier filters are not tried.
        val filter = switchFilters.lastOrNull { it.id < entryId } ?: return null
        return filter.takeIf { it.status == EntryStatus.FINISHED }?.label
    }

    // flagged items starting from start up to (not including) end
    fun getEntriesBetween(start: LocalDateTime, end: LocalDateTime): List<LogEntry2> {
        val result = mutableListOf<LogEntry2>()
        var i = lowerBoundIndex(startTimes, start)
        while (i < flaggedItems.size && startTimes[i].isBefore(end)) result.add(flaggedItems[i++])
        return result
    }

    // true if an active time lies after the later of the last flagged entry end and the last
    // CenterAndRotate start before entry, and not after entry's start
    fun hasCaptureGapAfter(entry: LogEntry2): Boolean {
        val lastFlagged = flaggedEntries.lastOrNull { !it.endTime.isAfter(entry.startTime) }?.endTime
        val lastCaR = orphanItems.lastOrNull { it.name == "CenterAndRotate" && it.startTime.isBefore(entry.startTime) }?.startTime
        // With no earlier bound, MIN makes every active time up to the entry's start count.
        val prevEnd = listOfNotNull(lastFlagged, lastCaR).maxOrNull() ?: LocalDateTime.MIN
        return activeTimes.any { it.isAfter(prevEnd) && !it.isAfter(entry.startTime) }
    }

    // end of the first StartGuiding that starts after entry ends and before the next flagged item
    // (or DEFAULT_DURATION after entry); entry's end time if there is none
    fun findGuidingStart(entry: LogEntry2): LocalDateTime {
        // A flagged item starting exactly at entry's end bounds the search. Without any such item
        // the bound is 30 minutes later.
        val nextCapture = startTimes.firstOrNull { !it.isBefore(entry.endTime) }
            ?: entry.endTime.plus(DEFAULT_DURATION)
        val startGuiding = orphanItems.firstOrNull {
            it.name == "StartGuiding" && !it.startTime.isBefore(entry.endTime) &&
                it.startTime.isBefore(nextCapture)
        }
        return startGuiding?.endTime ?: entry.endTime
    }

    // true if a park time lies between the end of the last flagged entry finished by then and entryStartTime
    fun isInGuidedWindow(entryStartTime: LocalDateTime): Boolean {
        // This is false when no flagged entry has ended by entryStartTime.
        val lastGuideTime = flaggedEntries.lastOrNull { !it.endTime.isAfter(entryStartTime) }?.endTime ?: return false
        return parkTimes.any { !it.isBefore(lastGuideTime) && !it.isAfter(entryStartTime) }
    }

    private class WindowBounds(val startOffset: Long, val startEntry: LogEntry2?)
    private class GuideWindowState(
        val guide: GuideRequest,
        val window: WindowBounds,
        var interrupted: Boolean = false,
    )

    private fun findMatchingStart(
        sortedWindows: List<Pair<Long, WindowBounds>>,
        agr: GuideRequest,
    ): WindowBounds? {
        val (offset, window) = sortedWindows.lastOrNull { it.first < agr.offset } ?: return null
        /**
         * The request must lie strictly inside the window. When the window has a start entry, the
         * request may not come after that entry's end.
         */
        if (agr.offset > offset && agr.offset < window.startOffset) {
            return window.takeIf { window.startEntry == null || !agr.time.isAfter(window.startEntry.endTime) }
        }
        return null
    }

    private fun GuideWindowState.endTime(): LocalDateTime =
        guide.time.plusNanos((guide.durationSeconds * 1_000_000_000).toLong())

    private fun computeIntervals(): List<Interval> {
        val starts = directives.filterIsInstance<StartStamp>()
        // Without StartStamps there are no windows, so no GuideRequest can match.
        if (starts.isEmpty()) return emptyList()
        val captureEntries = source.spans
            .filter { it.type == EntryType.CONTAINER && it.name.endsWith("FlatDevice.SkyFlat") }
            .sortedBy { it.id }
        val sortedWindows: List<Pair<Long, WindowBounds>> = starts.mapIndexed { i, agr ->
            val nextStartOffset = starts.getOrNull(i + 1)?.offset ?: Long.MAX_VALUE
            // A window ends at the next StartStamp or the next known span id, whichever comes
            // first. Offsets and ids are compared as one number space.
            val nextSiblingOffset = findNextOffset(agr.offset) ?: Long.MAX_VALUE
            // This is the last SkyFlat container below the start offset that is still running at
            // the start's time. It is null if there is none.
            val associated = captureEntries.lastOrNull { it.id < agr.offset && !agr.time.isAfter(it.endTime) }
            agr.offset to WindowBounds(minOf(nextStartOffset, nextSiblingOffset), associated)
        }

        val matchedGuides = mutableMapOf<Long, GuideWindowState>()
        var currentGuide: GuideWindowState? = null
        // A GuideRequest with no matching window resets currentGuide to null, so a later
        // StopMarker marks nothing until the next matched request.
        for (d in directives) when (d) {
            is GuideRequest -> {
                currentGuide = findMatchingStart(sortedWindows, d)
                    ?.let { GuideWindowState(d, it).also { state -> matchedGuides[d.offset] = state } }
            }
            is StopMarker -> currentGuide?.interrupted = true
            else -> {}
        }

        // FIFO pairing: each EndMarker closes the earliest pending request; pending heads that
        // ended more than GRACE_DURATION before the marker are set aside unclosed.
        val finalized = mutableListOf<GuideWindowState>()
        val pending = ArrayDeque<GuideWindowState>()
        val intervals = mutableListOf<Interval>()
        for (d in directives) when (d) {
            is GuideRequest -> matchedGuides[d.offset]?.takeIf { !it.interrupted }?.let { pending.addLast(it) }
            is EndMarker -> {
                // Drop stale heads first. A request whose end plus GRACE_DURATION falls before
                // this marker can never be closed. Example: a request ending at 10:01 is set aside
                // by a marker at 10:07, because 10:06 is before 10:07.
                while (pending.firstOrNull()?.let { it.endTime().plus(GRACE_DURATION).isBefore(d.time) } == true)
                    finalized.add(pending.removeFirst())
                pending.firstOrNull()
                    ?.takeIf { !it.endTime().isAfter(d.time) }
                    ?.let {
                        // Only a head that has ended by the marker time is closed. Otherwise the
                        // marker closes nothing and the head stays pending.
                        pending.removeFirst()
                        intervals.add(Interval(it.guide.name ?: findFinishedName(it.guide.offset), it.guide.time, d.time, EntryStatus.FINISHED))
                    }
            }
            else -> {}
        }
        (finalized + pending).forEach { state ->
            if (state.window.startEntry?.status == EntryStatus.FINISHED) return@forEach
            // Leftover requests are skipped when their start entry finished. Otherwise the
            // interval ends at that entry's end, or has zero length at the request time when there
            // is no entry.
            val end = state.window.startEntry?.endTime ?: state.guide.time
            intervals.add(Interval(state.guide.name ?: findFinishedName(state.guide.offset), state.guide.time, end, state.window.startEntry?.status ?: EntryStatus.INTERRUPTED))
        }

        return intervals
    }

    companion object {
        private val flipPattern            = Regex("flip|meridian", RegexOption.IGNORE_CASE)
        private val GAP_THRESHOLD          = Duration.ofMinutes(10)
        private val GRACE_DURATION         = Duration.ofMinutes(5)
        private val DEFAULT_DURATION       = Duration.ofMinutes(30)
    }
}
