package com.taldarix.nightfront.ninalog

import java.io.BufferedReader
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * Turns the lines of one night's N.I.N.A. log files into a [NinaProcessLog].
 *
 * Feed each log file with [readFile], then call [build].
 */
class NightLogBuilder(
    private val logId: String,
    private val nightName: String?,
    private val startTime: LocalDateTime?,
    private val zoneProvider: NightZoneResolver?,
) {
    private val sourceFiles = mutableListOf<String>()
    private val completedEntries = mutableListOf<NinaSpan>()
    private val stateEvents = mutableListOf<NinaTriggerEvent>()
    private val records = mutableListOf<NinaLogEvent>()

    private val openStack = mutableListOf<OpenNode>() // started but not yet closed nodes, innermost last
    private var eventIndex = 0L // index of the next applied event

    private var previousTime: LocalDateTime? = null // continuous across files
    private var totalShift: Duration = Duration.ZERO // cumulative clock change
    private var lastInstant: Instant? = null // instant of the previous event (zone resolver only)
    private var lastDate: LocalDate? = null // observing night of last applied shift
    private var longestGap: Duration = Duration.ZERO // largest event-to-event gap since the last node start
    private var longestGapIndex: Long = -1L
    private var longestGapStart: LocalDateTime? = null
    private var longestGapEnd: LocalDateTime? = null
    private var utcOffsetMinutes: Int? = null // offset taken from the last clock check
    private var offsetBase: Duration = Duration.ZERO // total shift at the last clock check
    private var simulatorUsed = false
    private val excludedIds = mutableSetOf<Long>() // saved night-log instruction and its open containers
    // Highest per-file occurrence count of each line key over all files read;
    // a line whose per-file count does not exceed it is treated as a duplicate.
    private val seenCounts = HashMap<String, Int>()
    private val dateByKey = HashMap<String, LocalDate>() // ST line key → date of the first file it appeared in
    private val labelById = HashMap<Long, String>() // statement id → line key

    private var duplicateLines = 0
    private var unmatchedEnds = 0
    private var interruptedCount = 0
    private var failedCount = 0
    private var discardedCount = 0
    private var gapCount = 0
    private val gapRecords = mutableListOf<NinaClockSetback>()
    private val adjustmentRecords = mutableListOf<NinaClockChange>()

    private var markerLines = 0 // update lines, counted but not applied

    /**
     * Processes the lines of one log file. Lines that already occurred as
     * often in an earlier file are counted as duplicates and skipped.
     */
    fun readFile(sourceName: String, reader: BufferedReader) {
        sourceFiles.add(sourceName)
        val fileCounts = HashMap<String, Int>()
        val fileDate = NightLogLocator.parseNightDate(sourceName)
        while (true) {
            val raw = reader.readLine() ?: break
            val event = NightLogParser.parseEvent(raw) ?: continue
            if (event is LogEntry.UpdateEntry) {
                markerLines++
                continue
            }
            val key = event.toRecord()
            if (fileDate != null &&
                event is LogEntry.SequencedEntry &&
                event.typeCode == "ST"
            ) {
                // putIfAbsent keeps the date of the first file in which the line key appeared.
                dateByKey.putIfAbsent(key, fileDate)
            }
            val copies = (fileCounts[key] ?: 0) + 1
            fileCounts[key] = copies
            // A line seen k times in this file is a duplicate only if some earlier file held it at
            // least k times. If an earlier file had a line twice and this file has it three times,
            // the first two copies are skipped and the third is applied.
            if (copies <= (seenCounts[key] ?: 0)) {
                duplicateLines++
                continue
            }
            processEvent(event)
        }
        // The file is fully read: fold its occurrence counts into the global ones.
        for ((key, count) in fileCounts) {
            // Folding happens only after the whole file, so repeats within one file are never
            // counted as duplicates of each other.
            if (count > (seenCounts[key] ?: 0)) seenCounts[key] = count
        }
        // This runs after the whole file is read, so the open stack reflects the file's end.
        if (NightLogLocator.isNightLogName(sourceName)) markSavedContainers()
    }

    private fun markSavedContainers() {
        val save = openStack.lastOrNull() ?: return
        // This acts only when the innermost open node is the save instruction, that is, when it is
        // still running as a night-log file ends.
        if (save.kind != SpanKind.ITEM || save.name != "NightFrontSaveNightLogInstruction") return
        excludedIds.add(save.id)
        // Walk up from the save instruction to the sequence root; open containers on the way are excluded.
        val canonical = HashMap<Long, ContextEntry>(completedEntries.size + openStack.size)
        completedEntries.forEach {
            canonical[it.seq] = ContextEntry(it.kind, it.nodeClass, it.parentSeq, fromOpen = false)
        }
        openStack.forEach {
            canonical[it.id] = ContextEntry(it.kind, it.name, it.parentOpenId, fromOpen = true)
        }
        var parent = save.parentOpenId
        var depth = 0
        // The walk stops after 100,000 steps even if the parent links form a cycle.
        while (parent != null && depth++ < 100_000) {
            val node = canonical[parent] ?: break
            if (node.kind == SpanKind.CONTAINER) {
                // Completed containers on the path are passed over; only open ones are excluded.
                if (node.fromOpen) excludedIds.add(parent)
                if (node.name.endsWith("SequenceRootContainer")) return
            }
            parent = node.parentId
        }
    }

    private fun processEvent(event: LogEntry) {
        // Gap handling runs before eventIndex is incremented, so setback and change records carry
        // the index of the event that revealed them.
        advanceTo(event.at)
        val id = eventIndex++
        when (event) {
            is LogEntry.SessionEntry -> {
                if (event.kind == SpanKind.ITEM &&
                    event.summary == "ConnectEquipment" &&
                    NightLogParser.isSimulatorName(event.detail)
                ) {
                    simulatorUsed = true
                }
                // A container may name its target; otherwise the target of the
                // nearest enclosing open container that has one is inherited.
                val path = if (event.kind == SpanKind.CONTAINER) {
                    NightLogParser.extractTargetName(event.summary, event.detail)
                } else null
                val inheritedPath = path
                    ?: openStack.asReversed().firstNotNullOfOrNull { it.containerPath }
                // Resetting here limits reviewItemClose to gaps since the latest node start. The
                // gap endpoints are not reset, but any positive gap replaces them.
                longestGap = Duration.ZERO
                openStack.add(
                    OpenNode(
                        id, event.kind, event.summary, event.path, event.at,
                        event.detail, inheritedPath, openStack.lastOrNull()?.id, totalShift,
                    )
                )
            }
            is LogEntry.FileEntry -> {
                // The search goes innermost first, so among same-named open nodes the most recent
                // one is closed.
                val i = findOpenIndex(event.kind, event.path)
                if (i < 0) {
                    unmatchedEnds++
                    return
                }
                // Closing an item that is not innermost leaves the nodes above it open.
                if (event.kind == SpanKind.CONTAINER) {
                    // Closing a container interrupts everything still open inside it.
                    while (openStack.size - 1 > i) {
                        val drained = openStack.removeAt(openStack.size - 1)
                        closeEntry(drained, event.at, SpanOutcome.INTERRUPTED, null)
                    }
                } else if (i == openStack.size - 1) {
                    // The running item finished.
                    reviewItemClose(openStack[i], event.at)
                }
                val open = openStack.removeAt(i)
                closeEntry(open, event.at, SpanOutcome.FINISHED, null)
            }
            is LogEntry.IndexEntry -> {
                val i = findOpenIndex(SpanKind.ITEM, event.nodeClass)
                if (i < 0) {
                    unmatchedEnds++
                    return
                }
                val open = openStack.removeAt(i)
                closeEntry(open, event.at, SpanOutcome.FAILED, event.message)
            }
            is LogEntry.TimestampEntry -> {
                stateEvents.add(
                    NinaTriggerEvent(
                        id, event.at, TriggerEventKind.STARTED,
                        event.trigger, event.category, event.detail,
                    )
                )
            }
            is LogEntry.TransactionEntry -> {
                stateEvents.add(
                    NinaTriggerEvent(
                        id, event.at, TriggerEventKind.FAILED,
                        event.trigger, null, event.detail,
                    )
                )
            }
            is LogEntry.SequencedEntry -> {
                // Site statements keep their line key so build() can attach the file date (see dateByKey).
                val record = event.builder(id)
                if (record is SiteStatement) labelById[id] = event.toRecord()
                if (record is NinaDeviceConnected && record.simulator) simulatorUsed = true
                if (record is NinaClockCheck) {
                    utcOffsetMinutes = NinaClockCheck.driftMinutes(record) * 60
                    // The shift in effect at the clock check is remembered so later shifts can be
                    // separated from it.
                    offsetBase = totalShift
                }
                records.add(record)
            }
            is LogEntry.CancelNotice -> {
                // Interrupt everything still open, except excluded nodes.
                for (i in openStack.size - 1 downTo 0) {
                    // Excluded nodes are removed without producing a span or being counted.
                    val open = openStack.removeAt(i)
                    if (open.id !in excludedIds) closeEntry(open, event.at, SpanOutcome.INTERRUPTED, null)
                }
                // Exclusions apply only until the next cancel notice.
                excludedIds.clear()
            }
            is LogEntry.UpdateEntry -> Unit // counted in readFile()
        }
    }

    private fun findOpenIndex(kind: SpanKind, name: String): Int {
        for (i in openStack.indices.reversed()) {
            if (openStack[i].kind == kind && openStack[i].name == name) return i
        }
        return -1
    }

    private fun closeEntry(
        open: OpenNode,
        endAt: LocalDateTime,
        outcome: SpanOutcome,
        failureMessage: String?,
    ) {
        // Shift the end by the clock change applied since the node started.
        val duration = totalShift - open.startOffset
        // Example: a node starts with totalShift 0, then a one-hour setback raises totalShift to
        // 1h, and the node ends at 02:30 wall time. The corrected end is then 03:30. A corrected
        // end before the start is dropped and only counted.
        val corrected = endAt + duration
        if (corrected.isBefore(open.startTime)) {
            discardedCount++
            return
        }
        when (outcome) {
            SpanOutcome.INTERRUPTED -> interruptedCount++
            SpanOutcome.FAILED -> failedCount++
            SpanOutcome.FINISHED -> Unit
        }
        val isItem = open.kind == SpanKind.ITEM
        completedEntries.add(
            NinaSpan(
                seq = open.id,
                kind = open.kind,
                nodeClass = open.name,
                category = open.code,
                start = open.startTime,
                end = corrected,
                outcome = outcome,
                failureMessage = failureMessage,
                detail = open.scope,
                enclosingTarget = open.parentName,
                exposure = if (isItem) NightLogParser.parseCameraSettings(open.scope) else null,
                filter = if (isItem) NightLogParser.extractFilter(open.scope) else null,
                pointing = if (isItem) NightLogParser.parseCoordinates(open.scope) else null,
                parentSeq = open.parentOpenId,
                endShift = duration,
            )
        )
    }

    /**
     * Without a zone resolver: when a finished light exposure ran about one
     * [DEFAULT_SHIFT] longer than requested, and the longest gap since its start
     * covers a DST change hour, the shift is taken back.
     */
    private fun reviewItemClose(open: OpenNode, drainedAt: LocalDateTime) {
        if (zoneProvider != null || open.kind != SpanKind.ITEM) return
        val exposure = NightLogParser.parseCameraSettings(open.scope) ?: return
        if (!exposure.isLight) return
        val requested = exposure.exposureSec
        val shift = DEFAULT_SHIFT
        if (longestGap < shift - TOLERANCE) return
        val longStart = longestGapStart ?: return
        val longEnd = longestGapEnd ?: return
        // Dividing nanoseconds keeps fractional seconds, so sub-second differences still count.
        val elapsed = (Duration.between(open.startTime, drainedAt) - shift).toNanos() / 1_000_000_000.0
        // Example: for 300 s requested and a run of 1h05m wall time, elapsed is 3900 - 3600 = 300
        // s. The accepted window is 240 to 600 s.
        if (elapsed < requested - TOLERANCE.seconds || elapsed > requested + MAX_TOLERANCE.seconds) return
        // The first full hour after the gap start must lie within the gap, between 0 and 4 o'clock.
        val candidate = longStart.truncatedTo(ChronoUnit.HOURS).plusHours(1)
        if (candidate.isAfter(longEnd - shift)) return
        if (candidate.hour !in 0..4) return
        val offset = utcOffsetMinutes?.let {
            ZoneOffset.ofTotalSeconds(it - (totalShift - offsetBase).seconds.toInt())
        }
        if (!DstGapChecker.isInDstGap(candidate, offset)) return
        adjustmentRecords.add(
            NinaClockChange(
                firstSeq = longestGapIndex,
                from = longStart,
                to = longEnd,
                shift = shift.negated(),
            )
        )
        // This takes back the hour that recordGap added for a quarter-hour-rounded setback.
        totalShift = totalShift - shift
    }

    private fun advanceTo(wallStart: LocalDateTime) {
        val wallEnd = previousTime
        val zone = zoneProvider
        if (zone == null) {
            // Without a zone resolver: record backward jumps and track the longest forward gap.
            if (wallEnd != null) {
                recordGap(wallEnd, wallStart)
                val gap = Duration.between(wallEnd, wallStart)
                if (gap > longestGap) {
                    longestGap = gap
                    longestGapIndex = eventIndex
                    longestGapStart = wallEnd
                    longestGapEnd = wallStart
                }
            }
        } else if (wallEnd == null) {
            lastInstant = toInstant(zone, wallStart)
        } else {
            trackZoneChange(zone, wallEnd, wallStart)
        }
        previousTime = wallStart
    }
    private fun recordGap(wallBefore: LocalDateTime, wallAfter: LocalDateTime) {
        // Duration.between(after, before) is positive only when the wall clock went backwards, so
        // forward gaps never get here.
        if (Duration.between(wallAfter, wallBefore) < GAP_THRESHOLD) return
        this.gapCount++
        val backwards = Duration.between(wallAfter, wallBefore)
        // Only a setback that rounds to one hour counts as a clock change. Any other setback of 30
        // minutes or more discards every open node.
        val daylightSize = isWholeSlots(backwards)
        gapRecords.add(NinaClockSetback(eventIndex, wallBefore, wallAfter, daylightSize))
        if (daylightSize) {
            adjustmentRecords.add(NinaClockChange(eventIndex, wallBefore, wallAfter, DEFAULT_SHIFT))
            totalShift = totalShift + DEFAULT_SHIFT
        } else discardOpen()
    }

    /**
     * The flag tells the resolver whether a shift has already been applied for the observing night
     * of this time.
     */
    private fun toInstant(zone: NightZoneResolver, time: LocalDateTime): Instant =
        zone.toInstant(time, lastDate == NightDate.observingNight(time))

    /**
     * Detects clock setbacks and zone offset changes between two consecutive
     * events with the help of the zone resolver.
     */
    private fun trackZoneChange(zone: NightZoneResolver, wallStart: LocalDateTime, wallEnd: LocalDateTime) {
        val baseInstant = lastInstant ?: toInstant(zone, wallStart)
        val backwards = Duration.between(wallEnd, wallStart)
        val day = NightDate.observingNight(wallEnd)
        // At most one setback per observing night is taken as a clock change, because addShift
        // sets lastDate.
        if (backwards >= minSegment && lastDate != day) {
            val size = zone.ambiguityDuration(wallEnd)
            val afterShift = zone.toInstant(wallEnd, true)
            // The setback is accepted only if the landing wall time is ambiguous in the zone, its
            // later instant is not before the previous event, and the offset decreased across it.
            if (!size.isZero &&
                !afterShift.isBefore(baseInstant) &&
                zone.offsetAt(afterShift).totalSeconds < zone.offsetAt(baseInstant).totalSeconds
            ) {
                addShift(wallStart, wallEnd, size, day)
                lastInstant = afterShift
                return
            }
        }
        val instant = toInstant(zone, wallEnd)
        // Any other backward jump of 30 minutes or more is a plain setback; open nodes are
        // discarded.
        if (backwards >= GAP_THRESHOLD) {
            gapCount++
            gapRecords.add(NinaClockSetback(eventIndex, wallStart, wallEnd, false))
            discardOpen()
        } else if (backwards.isNegative && NightDate.observingNight(wallStart) == day) {
            val zoneMove = Duration.ofSeconds(
                (zone.offsetAt(instant).totalSeconds - zone.offsetAt(baseInstant).totalSeconds).toLong()
            )
            // Example: the wall jumps 01:59 to 03:01 while the offset grows by 60 minutes. The
            // jump covers the offset change, so totalShift drops by one hour.
            if (!zoneMove.isNegative && !zoneMove.isZero && backwards.negated() >= zoneMove) {
                adjustmentRecords.add(
                    NinaClockChange(eventIndex, wallStart, wallEnd, zoneMove.negated())
                )
                totalShift = totalShift - zoneMove
            } else if (zoneMove.isNegative && lastDate != day && zone.ambiguityDuration(wallEnd).isZero) {
                addShift(wallStart, wallEnd, zoneMove.negated(), day)
            }
        }
        lastInstant = instant
    }

    private fun addShift(wallStart: LocalDateTime, wallEnd: LocalDateTime, shift: Duration, day: LocalDate) {
        gapCount++
        gapRecords.add(NinaClockSetback(eventIndex, wallStart, wallEnd, true))
        adjustmentRecords.add(NinaClockChange(eventIndex, wallStart, wallEnd, shift))
        totalShift = totalShift + shift
        lastDate = day
    }

    private fun discardOpen() {
        // Every open node is counted as discarded and none becomes a span.
        discardedCount += openStack.size
        openStack.clear()
    }

    private class OpenNode(
        val id: Long,
        val kind: SpanKind,
        val name: String,
        val code: String,
        val startTime: LocalDateTime,
        val scope: String,
        val parentName: String?,
        val parentOpenId: Long?,
        // Effective-start correction (see [closeEntry]).
        val startOffset: Duration,
    ) {
        // A container's own target name, if it has one
        val containerPath: String? =
            if (kind == SpanKind.CONTAINER) NightLogParser.extractTargetName(name, scope) else null
    }

    private class ContextEntry(
        val kind: SpanKind,
        val name: String,
        val parentId: Long?,
        val fromOpen: Boolean,
    )

    /**
     * Returns the log built so far; nodes still open are only counted in the parse stats.
     */
    fun build(): NinaProcessLog {
        /**
         * Excluded save-instruction nodes are not reported as open at the end.
         */
        val openCounts = openStack.filterNot { it.id in excludedIds }.groupingBy { node ->
            if (node.kind == SpanKind.ITEM) "Item:${node.name}" else "Container:${node.name}"
        }.eachCount()
        /**
         * Spans are completed in end order; sorting by seq restores start order.
         */
        val sortedEntries = completedEntries.sortedBy { it.seq }
        val modes = buildSet {
            if (simulatorUsed) add(CalibrationMode.SIMULATOR)
            // The night is marked calibration-only when no span reports isCompletedItem.
            if (sortedEntries.none { it.isCompletedItem() }) add(CalibrationMode.CALIBRATION_ONLY)
        }
        val clockCheckVariance = records.filterIsInstance<NinaClockCheck>()
            .map { NinaClockCheck.driftMinutes(it) }.toSortedSet()
        // Site statements get the date of the file their line first appeared in.
        val logEvent = records.map { logEntry ->
            when (logEntry) {
                is SiteStatement -> labelById[logEntry.sequence]?.let { dateByKey[it] }
                    ?.let { night -> logEntry.copy(night = night) } ?: logEntry
                else -> logEntry
            }
        }
        val parseStats = NinaParseStats(
            duplicateEvents = duplicateLines,
            orphanFinishes = unmatchedEnds,
            unclosedByClass = openCounts,
            interruptedSpans = interruptedCount,
            failedSpans = failedCount,
            negativeDurations = discardedCount,
            clockSetbacks = gapCount,
            unpairedSequenceLines = markerLines,
        )
        return NinaProcessLog(
            id = logId,
            version = nightName,
            launch = startTime,
            files = sourceFiles.toList(),
            spans = sortedEntries,
            triggers = stateEvents.toList(),
            points = logEvent,
            tags = modes,
            utcOffsetsMinutes = clockCheckVariance,
            stats = parseStats,
            clockSetbacks = gapRecords.toList(),
            clockChanges = adjustmentRecords.toList(),
        )
    }

    private companion object {
        private val GAP_THRESHOLD = Duration.ofMinutes(30)
        val DEFAULT_SHIFT: Duration = NinaClockSetback.ONE_HOUR

        private val minSegment = Duration.ofMinutes(1)
        private val TOLERANCE = Duration.ofMinutes(1)
        private val MAX_TOLERANCE = Duration.ofMinutes(5)

        // Whether the duration, rounded to quarter hours, equals the default shift.
        fun isWholeSlots(duration: Duration): Boolean {
            val seconds = duration.toNanos() / 1_000_000_000.0
            // Example: 55 minutes gives 3.67 quarters, which rounds to 4, or 60 minutes, so the
            // result is true. 40 minutes rounds to 45, so the result is false.
            return (Math.round(seconds / 60.0 / 15.0) * 15) == DEFAULT_SHIFT.toMinutes()
        }
    }
}
