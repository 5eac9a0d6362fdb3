/*
 * Turns the lines of one or more log files from the same process into a NinaProcessLog. parseFile
 * hands each line to SelectionMode.parseLine, skips lines an earlier file already supplied, and
 * passes the rest to handleEvent. handleEvent keeps a stack of open spans, closes them into
 * LogEntry2 records, and stores triggers and points. The open stack, the per-key line counts and
 * the last timestamp all carry over from one file to the next, so files should be parsed in order
 * before build is called once.
 */
package com.taldarix.nightfront.ninalog

import java.io.BufferedReader
import java.time.Duration
import java.time.LocalDateTime

/**
 * Accumulates log events from one or more files of the same NINA process and
 * produces the [NinaProcessLog]. A per-key line-count high-water mark makes
 * parseFile skip lines that were already read from an overlapping file.
 */
class NinaLogParser(
    private val processId: String,
    private val version: String?,
    private val launch: LocalDateTime?
) {
    /**
     * A started entry that has not been closed yet; id is the sequence number of its start event,
     * and parentId is the span that was innermost when it started.
     */
    private class PendingSpan(
        val id: Long,
        val type: EntryType,
        val name: String,
        val detail: String,
        val start: LocalDateTime,
        val key: String,
        val inheritedLabel: String?,
        val parentId: Long?
    ) {
        /**
         * Only containers carry their own label, and spans nested inside them inherit the nearest
         * one.
         */
        val selfLabel: String? = if (type == EntryType.CONTAINER) {
            SelectionMode.containerLabel(name, key)
        } else null
    }

    private val files = mutableListOf<String>()
    private val spans = mutableListOf<LogEntry2>()
    private val triggers = mutableListOf<EventRecord>()
    private val points = mutableListOf<Directive>()
    /**
     * Works as a stack, with the last element being the innermost open span.
     */
    private val open = mutableListOf<PendingSpan>()
    /**
     * Ids listed here are left out of the open-span counts in build.
     */
    private val consumedIds = HashSet<Long>()
    /**
     * For each key, the highest number of occurrences seen in any one file parsed so far.
     */
    private val maxLineCounts = HashMap<String, Int>()
    /**
     * Every handled event takes a number, including unmatched ends, so span ids follow event order
     * but can have gaps.
     */
    private var nextSeq = 0L
    private var lastTime: LocalDateTime? = null
    private var simulated = false
    private var skippedDuplicates = 0
    private var unmatchedCount = 0
    private var interruptedCount = 0
    private var failedCount = 0
    private var droppedCount = 0
    private var gapCount = 0
    private var ignoredCount = 0

    fun parseFile(fileName: String, reader: BufferedReader) {
        files.add(fileName)
        val counts = HashMap<String, Int>()
        while (true) {
            val line = reader.readLine() ?: break
            val event = SelectionMode.parseLine(line) ?: continue
            if (event is LogEvent.Ignored) { ignoredCount++; continue }
            val key = event.lineKey()
            // If an earlier file held key k three times, the first three k lines here are skipped
            // and the fourth is handled.
            val n = (counts[key] ?: 0) + 1
            counts[key] = n
            // Lines already counted from an earlier, overlapping file are skipped.
            if (n <= (maxLineCounts[key] ?: 0)) { skippedDuplicates++ ; continue }
            handleEvent(event)
        }
        // Merged only after the whole file is read, so repeats within a single file are never
        // treated as duplicates.
        for ((key, n) in counts) {
            if (n > (maxLineCounts[key] ?: 0)) maxLineCounts[key] = n
        }
        // Runs only when LogLocator.isNightDate accepts the file name.
        if (LogLocator.isNightDate(fileName)) markSaveChain()
    }

    /**
     * Marks the still-open NightFrontSaveNightLogInstruction item and its
     * enclosing containers, up to and including the sequence root container,
     * as consumed.
     */
    private fun markSaveChain() {
        // Acts only when the innermost open span is that save item.
        val tail = open.lastOrNull() ?: return
        if (tail.type != EntryType.ITEM || tail.name != "NightFrontSaveNightLogInstruction") return
        consumedIds.add(tail.id)
        // The climb follows parentId through spans that are still open and stops at a missing
        // parent or at the root container.
        val ancestors = open.associateBy { it.id }
        var current = tail.parentId?.let { ancestors[it] }
        while (current != null) {
            if (current.type == EntryType.CONTAINER) {
                consumedIds.add(current.id)
                if (current.name.endsWith("SequenceRootContainer")) return
            }
            current = current.parentId?.let { ancestors[it] }
        }
    }

    private fun handleEvent(event: LogEvent) {
        // A gap empties the open stack, so a later end event for a span started before the gap
        // counts as unmatched.
        checkTimeGap(event.time)
        val seq = nextSeq++
        when (event) {
            is LogEvent.Started -> {
                if (event.type == EntryType.ITEM && event.name == "ConnectEquipment" &&
                    SelectionMode.isSimulatorEquipment(event.key)
                ) simulated = true
                // A container with no label of its own, like an item, takes the label of the
                // innermost enclosing span that has one.
                val inherited = (if (event.type == EntryType.CONTAINER) {
                    SelectionMode.containerLabel(event.name, event.key)
                } else null) ?: open.asReversed().firstNotNullOfOrNull { it.selfLabel }
                open.add(PendingSpan(seq, event.type, event.name, event.detail,
                    event.time, event.key, inherited, open.lastOrNull()?.id))
            }
            is LogEvent.Finished -> {
                // Matches the innermost open span of the same type and name.
                val idx = findOpenIndex(event.type, event.name)
                if (idx < 0) { unmatchedCount++; return }
                // Ending a container closes every span above it, innermost first, as INTERRUPTED
                // at the same time. Ending an item leaves the spans above it open.
                if (event.type == EntryType.CONTAINER) {
                    for (i in open.size - 1 downTo idx + 1) {
                        closeSpan(open.removeAt(i), event.time, EntryStatus.INTERRUPTED, null)
                    }
                }
                closeSpan(open.removeAt(idx), event.time, EntryStatus.FINISHED, null)
            }
            is LogEvent.Failed -> {
                // Failures are only matched against items.
                val idx = findOpenIndex(EntryType.ITEM, event.name)
                if (idx < 0) { unmatchedCount++; return }
                closeSpan(open.removeAt(idx), event.time, EntryStatus.FAILED, event.error)
            }
            is LogEvent.TriggerStarted -> triggers.add(EventRecord(seq, event.time, EventState.STARTED,
                event.name, event.detail, event.message))
            is LogEvent.TriggerFailed -> triggers.add(EventRecord(seq, event.time, EventState.FAILED,
                event.name, null, event.message))
            is LogEvent.PointRecorded -> {
                // The point gets this event's sequence number as its id.
                val point = event.factory(seq)
                if (point is EquipmentDirective && point.isSimulator()) simulated = true
                points.add(point)
            }
            is LogEvent.Ignored -> {}
        }
    }

    private fun findOpenIndex(type: EntryType, name: String): Int {
        for (i in open.indices.reversed()) {
            val candidate = open[i]
            if (candidate.type == type && candidate.name == name) return i
        }
        return -1
    }

    private fun closeSpan(span: PendingSpan, end: LocalDateTime,
                          status: EntryStatus, note: String?) {
        // A span whose end comes before its start is only counted as dropped and is not recorded.
        if (end.isBefore(span.start)) { droppedCount++; return }
        when (status) {
            EntryStatus.INTERRUPTED -> interruptedCount++
            EntryStatus.FAILED -> failedCount++
            else -> {}
        }
        val isItem = span.type == EntryType.ITEM
        spans.add(LogEntry2(span.id, span.type, span.name, span.detail,
            span.start, end, status, note, span.key, span.inheritedLabel,
            if (isItem) SelectionMode.itemCategory(span.key) else null,
            if (isItem) SelectionMode.itemTarget(span.key) else null,
            if (isItem) SelectionMode.itemSettings(span.key) else null,
            span.parentId))
    }

    private fun checkTimeGap(now: LocalDateTime) {
        val last = lastTime
        // This holds only when time moves backwards. With last at 22:00 and now at 21:20 the
        // duration is 40 minutes, which counts as a gap, while a forward jump gives a negative
        // duration and no gap.
        if (last != null && Duration.between(now, last) >= GAP_THRESHOLD) {
            gapCount++
            droppedCount += open.size
            open.clear()
        }
        lastTime = now
    }

    fun build(): NinaProcessLog {
        // Open spans left at the end, minus consumed ones, are counted under "Item:name" or
        // "Container:name".
        val openTypes = open.filter { it.id !in consumedIds }.groupingBy {
            if (it.type == EntryType.ITEM) "Item:${it.name}" else "Container:${it.name}"
        }.eachCount()
        // Spans are closed in a different order from the one they start in, so sorting by id
        // restores start order.
        val sortedSpans = spans.sortedBy { it.id }
        val tags = buildSet {
            if (simulated) add(LogTag.SIMULATOR)
            // This tag is also set when there are no spans at all.
            if (sortedSpans.none { it.isFlagged() }) add(LogTag.CALIBRATION_ONLY)
        }
        // Each offset is rounded to the nearest 15 minutes: 118 gives 118/15 ≈ 7.87, which rounds
        // to 8 and yields 120. The sorted set drops repeats.
        return NinaProcessLog(
            id = processId,
            version = version,
            launch = launch,
            files = files.toList(),
            spans = sortedSpans,
            triggers = triggers.toList(),
            points = points.toList(),
            tags = tags,
            utcOffsetsMinutes = points.filterIsInstance<ClockDirective>()
                .map { (Math.round(ClockMath.offsetMinutes(it.utcTime(), it.localTime) / 15.0) * 15).toInt() }
                .toSortedSet(),
            stats = ParseStats(skippedDuplicates, unmatchedCount, openTypes,
                interruptedCount, failedCount, droppedCount, gapCount, ignoredCount)
        )
    }

    private companion object {
        /**
         * Compared against backward time jumps in checkTimeGap.
         */
        private val GAP_THRESHOLD = Duration.ofMinutes(30)
    }
}
