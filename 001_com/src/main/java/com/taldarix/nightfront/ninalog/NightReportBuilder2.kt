/*
 * Turns parsed process logs, nightly plans and a darkness calendar into one NightRecord per night,
 * plus short captions about the plans behind each night. buildNightReports does the shared work
 * once: it builds timelines from the non-simulator logs, collects stop conditions for every frame
 * and gathers cycles, then hands each night's slice to buildNightReport. That method builds
 * plan-vs-actual rows keyed by name pairs, rolls them up by filter and into a night total, and
 * adds a time breakdown and a per-sequence summary when the log and darkness allow. Progress goes
 * to the caller's LogStreamOpener as fractions that only rise.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Assembles the night reports: per-night frames, plan-vs-actual rows, interrupted frames,
 * the time breakdown of darkness and the per-sequence summary.
 */
object NightReportBuilder2 {

    /**
     * Renders times as 24-hour hours and minutes in flag text, row labels and plan captions.
     */
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * The one UTC offset all processes' logs agree on, or null when they disagree or
     * record none.
     */
    fun resolveOffset(logs: ParsedLogs): ZoneOffset? =
        logs.processes
            .flatMap { it.utcOffsetsMinutes }
            .toSet()
            .singleOrNull()
            ?.let { ZoneOffset.ofTotalSeconds(it * 60) }

    /**
     * One report per night that has frames or a plan. [progress] runs from 0 to 0.3 while
     * the timelines are built, then from 0.4 across the nights.
     *
     * [offsets] is each night's UTC offset in minutes; a night without one gets 0.
     */
    fun buildNightReports(
        logs: ParsedLogs, plans: List<NightPlan>, darkness: DarknessCalendar,
        progress: LogStreamOpener, offsets: Map<LocalDate, Int>
    ): List<NightRecord> {
        // Simulator runs are left out entirely.
        val usable = logs.processes.filterNot { RunTag.SIMULATOR in it.tags }
        // Reports 0.3 * i / size, so with 10 logs the fifth reports 0.15 and the last 0.27. An
        // empty list never enters the lambda, so nothing is divided by zero.
        val timelines = usable.mapIndexed { i, log ->
            progress.reached(0.3 * i / usable.size)
            SequenceTimeline(log)
        }
        val plansByNight = plans.groupBy { it.night }
        // Nights that have at least one flagged entry, dated by the start time.
        val frameNights = timelines.flatMap { timeline ->
            timeline.flaggedEntries.map { ReadFailure.toDate(it.startTime) }
        }.toSet()
        // A night with a plan but no frames still gets a report, and the sorted order sets the
        // order of the returned list.
        val rawNights = frameNights + plansByNight.keys
        val dates = rawNights.sorted()
        // Nights with anything logged at all, light frame or not.
        val loggedNights = timelines.flatMap { (it.source.spans.map { s -> s.startTime } +
                it.source.points.map { p -> p.time } + it.source.triggers.map { t -> t.time }).map(ReadFailure::toDate) }.toHashSet()
        // One engine, once per log -- nights bucket the verdicts, never re-read.
        val stopsByFrame = Patterns.matcher.stopConditionsByFrame(timelines).toMap()

        // Cycles are collected once, not per night: a cycle can straddle midnight.
        val cycles = timelines.flatMap { it.periods }

        // Moves from the timeline phase (below 0.3) to the per-night phase.
        progress.reached(0.4)
        return dates.mapIndexed { i, date ->
            progress.reached(0.4 + 0.6 * i / dates.size)
            val nightDarkness = darkness.forDate(date)
            val plans = plansByNight[date].orEmpty()
            // A night missing from offsets is computed with offset 0.
            val overhead = OverheadCalculator.compute(plans, nightDarkness?.dusk, offsets[date] ?: 0)
            // The order sets precedence: a night with frames is IMAGED even though it is also
            // logged; a plan-only night with no log lines is NO_LOG.
            val logState = when {
                date in frameNights -> NightKind.IMAGED
                date in loggedNights -> NightKind.NO_LIGHT
                else -> NightKind.NO_LOG
            }
            buildNightReport(date, timelines, overhead, logState, nightDarkness, stopsByFrame,
                cycles.filter { it.date == date })
        }
    }

    /**
     * Works only from data already built for every night, filtered by date here, so no log is read
     * twice.
     */
    private fun buildNightReport(
        date: LocalDate, timelines: List<SequenceTimeline>, overhead: OverheadResult,
        logKind: NightKind, darkness: NightDarkness?, stopsByFrame: Map<LogEntry2, StopCondition?>,
        cycles: List<Period>
    ): NightRecord {
        val frames = timelines
            .flatMap { seq ->
                seq.flaggedEntries
                    .filter { ReadFailure.toDate(it.startTime) == date }
                    .map { createFrameEntry(seq, it) }
            }
            .sortedBy { it.frame.startTime }

        // Interrupted frames come from flaggedItems and are kept only where isFlagged holds,
        // separate from the counted frames.
        val interruptedFrames = timelines
            .flatMap { seq -> seq.flaggedItems.filter { it.isFlagged && ReadFailure.toDate(it.startTime) == date }
                .map { createFrameEntry(seq, it) } }
            .sortedBy { it.frame.startTime }

        // The first marker of the night, and the first one not before the last frame's end.
        val lastFrameEnd = frames.maxOfOrNull { it.frame.endTime }
        val markers = timelines
            .flatMap { it.markerTimes }
            .filter { ReadFailure.toDate(it) == date }
            .sorted()
        // Example: markers at 22:10 and 01:30 with the last frame ending 00:45 give safeUntil
        // 22:10 and unsafeFrom 01:30. With no frames, unsafeFrom is the first marker.
        val safeUntil = markers.firstOrNull()
        val unsafeFrom = markers.firstOrNull { lastFrameEnd == null || !it.isBefore(lastFrameEnd) }

        // Rows are keyed by (filter, target): planned keys first, in plan order.
        val allKeys = LinkedHashSet<Pair<String, String>>()
        // Duplicate plan lines for the same key are summed, so 10 and 5 frames planned for one key
        // give a planned count of 15.
        val plannedByKey = HashMap<Pair<String, String>, FlatFilterCount>()
        // Null means the night has no plan at all, which differs from a plan that leaves a key
        // out.
        val plannedFrames = overhead.plannedFrames
        plannedFrames?.forEach { line ->
            val key = (line.filter ?: "(unattributed)") to (line.target ?: "(unattributed)")
            allKeys += key
            plannedByKey[key] = (plannedByKey[key] ?: FlatFilterCount.ZERO) +
                FlatFilterCount.of(line.count, line.exposureSeconds)
        }

        val exposureByKey = frames.groupBy { it.label to it.reason }
        val interruptByKey = interruptedFrames.groupBy { it.label to it.reason }
        // Then the keys the frames add, in start order.
        (frames + interruptedFrames).sortedBy { it.frame.startTime }
            .mapTo(allKeys) { it.label to it.reason }

        val flat = allKeys.map { (label, reason) ->
            val key = label to reason
            // With a plan, a key the plan lacks is planned as ZERO; without one, planned stays
            // null and the shortfall and excess checks are skipped.
            val planned = if (plannedFrames == null) null else plannedByKey[key] ?: FlatFilterCount.ZERO
            val actual = exposureByKey[key].orEmpty().stats()
            val interrupts = interruptByKey[key].orEmpty()
            val flags = mutableListOf<String>()
            // Only meaningful where there IS a plan to disagree with.
            if (plannedFrames != null && key !in plannedByKey) flags += "not in the plan"
            // The shortfall flag needs a plan, a logged night, fewer frames than planned and at
            // least one marker. The text uses unsafeFrom when it exists and otherwise safeUntil.
            if (planned != null && logKind != NightKind.NO_LOG && actual.count < planned.count && safeUntil != null) flags +=
                if (unsafeFrom != null) "unsafe from ${unsafeFrom.format(TIME_FORMAT)}, held the rest of the night"
                else "unsafe from ${safeUntil.format(TIME_FORMAT)}"
            if (interrupts.isNotEmpty()) {
                // Frames with no entry in stopsByFrame count as OTHER, and the groups are listed
                // in the enum order of StopCondition.
                flags += interrupts.groupBy { stopsByFrame[it.frame] ?: StopCondition.OTHER }
                    .entries.sortedBy { it.key.ordinal }
                    .joinToString("; ") { (state, group) -> describeInterrupts(state, group) }
            }
            // Excess is flagged only for planned keys; an unplanned key already carries "not in
            // the plan".
            if (planned != null && actual.count > planned.count && key in plannedByKey) {
                flags += "more than planned"
            }

            // The flags field is null rather than empty when nothing was flagged.
            FlatEntry(label, reason, planned, actual, interrupts.stats(),
                flags.takeIf { it.isNotEmpty() }?.joinToString("; "))
        }

        // Roll the rows up by filter.
        val flatByFilter = flat.groupBy { it.filter }.map { (filter, rows) ->
            buildTotals(filter, rows, plannedFrames != null)
        }
        val totals = buildTotals("Night total", flat, plannedFrames != null)
        // Null for NO_LOG nights. Otherwise a night with no frames sums to 0.0, and a frame
        // without an exposure adds 0.
        val darkSeconds = if (logKind == NightKind.NO_LOG) null
        // Summed exposure time of the night's frames, in seconds.
        else frames.sumOf { it.frame.exposure?.seconds() ?: 0.0 }
        // The breakdown needs both known darkness and a logged night; otherwise the list is empty.
        val timeBreakdown = if (darkness != null && darkSeconds != null)
            buildTimeBreakdown(date, darkness, frames, cycles, timelines, darkSeconds, unsafeFrom)
        else emptyList()

        return NightRecord(date, darkness, overhead, logKind, overhead.writtenAt, darkSeconds, flat,
            flatByFilter, totals, safeUntil, timeBreakdown,
            sequences = if (logKind != NightKind.NO_LOG) buildSequenceSummary(date, timelines) else null)
    }

    // Per-sequence counts of the night's items, in start order.
    private fun buildSequenceSummary(date: LocalDate, timelines: List<SequenceTimeline>): NightFlats {
        // Items are grouped by name, and an unnamed item falls into "(unattributed)".
        val items = timelines.flatMap { timeline ->
            timeline.intervals
                .filter { ReadFailure.toDate(it.start) == date }
                .map { AttributedItem(it.name ?: "(unattributed)", it) }
        }.sortedBy { it.item.start }
        // distinct keeps first-seen order, so sequences appear in the order their first item
        // started. Statuses other than the three counted are counted nowhere.
        val entries = items.map { it.attribution }.distinct().map { name ->
            val own = items.filter { it.attribution == name }
            FlatDecisions(name,
                completed = own.count { it.item.status == EntryStatus.FINISHED },
                interrupted = own.count { it.item.status == EntryStatus.INTERRUPTED },
                unreadable = own.count { it.item.status == EntryStatus.FAILED })
        }
        // The latest end among finished items, or null when none finished.
        return NightFlats(entries, items.filter { it.item.status == EntryStatus.FINISHED }.maxOfOrNull { it.item.end })
    }

    /**
     * Rows without a planned value count as zero in the planned total. Planned is null only when
     * the night has no plan.
     */
    private fun buildTotals(label: String, flat: List<FlatEntry>, hasPlan: Boolean): SubtotalLine =
        SubtotalLine(label,
            planned = if (hasPlan) flat.fold(FlatFilterCount.ZERO) { a, r -> a + (r.planned ?: FlatFilterCount.ZERO) } else null,
            actual = flat.fold(FlatFilterCount.ZERO) { a, r -> a + r.actual },
            interrupted = flat.fold(FlatFilterCount.ZERO) { a, r -> a + r.interrupts })

    private fun buildTimeBreakdown(date: LocalDate, darkness: NightDarkness, frames: List<FrameEntry>,
        cycles: List<Period>, timelines: List<SequenceTimeline>,
        darkSeconds: Double, unsafeFrom: LocalDateTime?): List<ChangePoint> {
        // With no frames the whole darkness is one row, AFTER_LAST_FRAME when a marker gives an
        // unsafe time and NOT_BROKEN_DOWN otherwise.
        val firstStart = frames.minOfOrNull { it.frame.startTime } ?: return listOf(
            ChangePoint(
                unsafeFrom?.let { "No frame completed \u2014 unsafe from ${it.format(TIME_FORMAT)}" }
                    ?: "No frame completed",
                if (unsafeFrom != null) ChangeKind.AFTER_LAST_FRAME else ChangeKind.NOT_BROKEN_DOWN,
                darkness.darkHours / 60.0))
        val lastEnd = frames.maxOf { it.frame.endTime }
        // Example: dusk 21:30 and a first frame at 22:05 give 2100 s, that is 35.0. A frame
        // starting before dusk gives 0.0, not a negative value.
        val breakdown = buildList<ChangePoint> {
            // Dusk to the first frame's start, clamped at zero.
            add(ChangePoint("Before the first frame (startup, first centring)",
                ChangeKind.BEFORE_FIRST_FRAME,
                maxOf(0.0, secondsBetween(darkness.dusk, firstStart)) / 60.0))
            // The last frame's end to dawn, clamped at zero.
            add(ChangePoint(
                unsafeFrom?.let { "After the last frame \u2014 unsafe from ${it.format(TIME_FORMAT)} to dawn" }
                    ?: "After the last frame, to dawn",
                ChangeKind.AFTER_LAST_FRAME,
                maxOf(0.0, secondsBetween(lastEnd, darkness.dawn)) / 60.0))
            // Each weather-hold cycle adds to one row whose label gives the number of holds.
            val holds = cycles.filter { Patterns.matcher.isWeatherHold(it) }
            if (holds.isNotEmpty()) {
                add(
                    ChangePoint(
                        "Weather holds between frames (${holds.size})", ChangeKind.WEATHER_HOLD,
                        holds.sumOf { it.seconds } / 60.0
                    )
                )
            }
            // The ledger is asked for this night's date only.
            val ledger = Patterns.matcher.breakdown(timelines, cycles, listOf(date), emptyList())
            for (u in ledger.lines) {
                // Lines with no positive time are dropped.
                if (u.seconds <= 0.0) continue
                if (u.label == "No item running (sequencer and trigger evaluation)" &&
                    ledger.unmodelled.isNotEmpty()
                ) {
                    // The interrupted frames' own running time is taken out of the idle
                    // line and shown as one row per frame group.
                    val idleRemainder = u.seconds - ledger.unmodelled.sumOf { it.seconds }
                    if (idleRemainder > 0.0)
                        add(
                            ChangePoint(u.label, ChangeKind.UNMODELLED, idleRemainder)
                        )
                    for (t in ledger.unmodelled)
                        add(
                            ChangePoint(
                                "An interrupted LIGHT frame (${t.stop.label}; " +
                                    "${t.frames} frame${if (t.frames == 1) "" else "s"}) \u2014 the frame's own time, no item running",
                                ChangeKind.UNMODELLED, t.seconds
                            )
                        )
                } else
                    add(
                        ChangePoint(
                            u.label,
                            if (u.unmodelled) ChangeKind.UNMODELLED else ChangeKind.MODELLED, u.seconds, u.note
                        )
                    )
            }
            // Whatever of darkness, less the exposure time, the rows above do not account for.
            val uncharted = (darkness.darkHours - darkSeconds) / 60.0 - sumOf { it.minutes }
            // Example: darkHours 28800 less darkSeconds 18000 gives 180.0; with rows summing to
            // 150.0 the remainder row is 30.0. The test uses the absolute value, so a negative
            // remainder beyond 0.05 is shown too, while smaller residue is dropped.
            if (abs(uncharted) >= 0.05)
                add(
                    ChangePoint(
                        "Not broken down (between NINA processes, or outside darkness)",
                        ChangeKind.NOT_BROKEN_DOWN, uncharted
                    )
                )
        }
        return breakdown
    }

    /**
     * Reads, for example, "2 frames interrupted (label, N s spent)", or "in" for a single frame.
     */
    private fun describeInterrupts(state: StopCondition, group: List<FrameEntry>) =
        "${group.size} ${if (group.size == 1) "frame" else "frames"} interrupted (${state.label}, " +
            "${format(group.sumOf { it.frame.elapsedSeconds })} s ${if (group.size == 1) "in" else "spent"})"

    /**
     * The one sentence about the plans compared for the night -- null when none feed it.
     */
    fun describePlans(night: NightRecord): String? {
        val plans = night.source.plans
        val noFit = night.source.mismatch
        // A mismatch wins over everything else, and its count also includes the extra plans.
        if (noFit != null) return "Plans not compared: ${plans.size + night.source.extra} for this " +
            "night, but $noFit."
        if (plans.isEmpty()) return null
        if (plans.size == 1) return "Plan compared: ${plans.single().name} (${plans.single().kind.label})."
        // Example: plans written at 18:00, 22:30 and 01:15 give "(18:00, then replans at 22:30 and
        // 01:15)". A plan without a written time shows "?".
        val later = plans.drop(1).map { it.writtenAt?.format(TIME_FORMAT) ?: "?" }
        return "Plans compared: ${plans.size} for this night (${plans.first().writtenAt?.format(TIME_FORMAT) ?: "?"}, " +
            "then ${if (later.size == 1) "a replan at ${later.single()}" else "replans at " +
                later.dropLast(1).joinToString(", ") + " and " + later.last()}), each for the hours it governed."
    }

    /** The short caption naming where the planned counts come from, or null without plans. */
    fun describePlanSource(night: NightRecord): String? =
        if (!night.hasPlans) null
        else night.source.plans.let { plans ->
            if (plans.size == 1) "from ${plans.single().name}"
            else "from ${plans.size} plans, each for the hours it governed"
        }

    /**
     * Ties a frame to its row key: the entry's name and the timeline's display name for it.
     */
    private class FrameEntry(val label: String, val reason: String, val frame: LogEntry2, private val sequence: SequenceTimeline)

    /**
     * Either part falls back to "(unattributed)" when null, so every frame lands in some row.
     */
    private fun createFrameEntry(timeline: SequenceTimeline, entry: LogEntry2): FrameEntry {
        val label = entry.name ?: "(unattributed)"
        val reason = timeline.displayName(entry) ?: "(unattributed)"
        return FrameEntry(label, reason, entry, timeline)
    }

    /**
     * Counts each frame once and adds its exposure seconds, with 0 for a frame that has no
     * exposure.
     */
    private fun List<FrameEntry>.stats(): FlatFilterCount =
        fold(FlatFilterCount.ZERO) { acc, e -> acc + FlatFilterCount.of(1, e.frame.exposure?.seconds() ?: 0.0) }

    /**
     * Pairs an interval with the name it is grouped under in the sequence summary.
     */
    class AttributedItem(val attribution: String, val item: Interval)
}
