package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.max

/**
 * Overhead accounting over decoded NINA runs: which sequence steps count as overhead,
 * why each interrupted item stopped, and which nights had enough observable dark time.
 */
object NameMatcher {

    /** Step names that mark a run as waiting on, or stopped by, an unsafe condition. */
    val unsafePattern = Regex("unsafe|untilsafe", RegexOption.IGNORE_CASE)

    // Steps inside a flip run that are not charged to the flip itself.
    private val exemptStepPattern = Regex("^(Send to |NightFront)", RegexOption.IGNORE_CASE)

    /** Count and per-night seconds accumulated for one inventory row. */
    class ItemTally(val category: NightPlanModel?, val reason: String?) {
        var count = 0
        val secondsByNight = HashMap<LocalDate, Double>()

        fun addSeconds(night: LocalDate, seconds: Double) {
            secondsByNight.merge(night, seconds, Double::plus)
        }
    }

    /**
     * Rolls the runs into the per-step overhead inventory plus the interrupted-lights
     * breakdown. Runs matched by [containsMessage] are only counted and timed as a whole;
     * the per-night medians are taken over [qualifying].
     */
    fun summarize(
        timelines: List<NightLogAnalyzer>,
        runs: List<NightWindow>,
        qualifying: List<LocalDate>,
        results: List<AutofocusRun>,
        progress: ProgressListener = ProgressListener.noOp,
    ): OverheadInventory {
        // Flagged runs skip per-step accounting and contribute only their count and total
        // duration.
        val (flaggedRuns, targetRuns) = runs.partition { containsMessage(it) }
        val counts = LinkedHashMap<String, ItemTally>()
        val reasons = classifyItems(timelines).toMap()
        val lightSeconds = HashMap<StopReason, Double>()
        val lightItems = HashMap<StopReason, MutableSet<NinaSpan>>()
        val lightNights = HashMap<StopReason, MutableSet<LocalDate>>()

        for ((index, run) in targetRuns.withIndex()) {
            // An empty run list never enters the loop, so the division cannot be by zero.
            progress.reached(index.toDouble() / targetRuns.size)
            val interrupted = run.sequence.getEventsWithin(run).filter { it.isInterruptedItem() }
            val night = run.nightDate
            val steps = run.triggers.associateWith { classifyStep(run, it) }
            for ((name, category, reason) in steps.values) {
                // A row's category and reason are fixed by the first step that creates it; later
                // steps with the same name only add counts.
                val tally = tally(counts, name, category, reason)
                tally.count = tally.count + 1
            }

            // Every point where the running item can change, clipped to the run.
            val boundaries = (
                listOf(run.start, run.end) +
                    run.triggers.flatMap { listOf(maxOf(it.start, run.start), minOf(it.end, run.end)) } +
                    interrupted.flatMap { listOf(maxOf(it.start, run.start), minOf(it.end, run.end)) }
                )
                .filter { !it.isBefore(run.start) && !it.isAfter(run.end) }
                .distinct()
                .sorted()
            // running[i] belongs to the interval boundaries[i]..boundaries[i + 1], matching the
            // zipWithNext indices below.
            val running = assignItemsToIntervals(run.triggers, boundaries)
            for ((i, interval) in boundaries.zipWithNext().withIndex()) {
                val (from, to) = interval
                val seconds = secondsBetween(from, to)
                // Zero-length intervals add no time.
                if (seconds <= 0.0) continue
                val item = running[i]
                if (item == null) {
                    // Idle time has no category; interruptions covering it are charged below.
                    tally(counts, "No item running (sequencer and trigger evaluation)", null).addSeconds(night, seconds)
                    // Lights lost to an interruption that spans this idle stretch.
                    for (stopped in interrupted) {
                        // Interruption ends are themselves boundaries, so each interval lies
                        // wholly inside or wholly outside an interruption; only full coverage is
                        // charged.
                        if (!stopped.start.isAfter(from) && !stopped.end.isBefore(to)) {
                            // Interruptions that classifyItems did not classify fall back to
                            // OTHER.
                            val reason = reasons[stopped] ?: StopReason.OTHER
                            lightSeconds.merge(reason, seconds, Double::plus)
                            // Sets keep an item spanning several idle intervals counted once, and
                            // a night listed once.
                            lightItems.getOrPut(reason) { HashSet() }.add(stopped)
                            lightNights.getOrPut(reason) { HashSet() }.add(night)
                        }
                    }
                    continue
                }
                val (name, category, reason) = steps.getValue(item)
                tally(counts, name, category, reason).addSeconds(night, seconds)
            }
        }

        // Readout is the part of an item's duration beyond its exposure time.
        for (timeline in timelines) {
            for (item in timeline.source.spans) {
                val seconds = item.durationSeconds
                val exposure = item.exposure
                if (exposure != null) {
                    val readout = seconds - exposure.exposureSec
                    // Items shorter than their exposure length are skipped rather than adding
                    // negative readout.
                    if (readout >= 0.0) {
                        val tally = tally(counts, "Readout (inside TakeExposure)", null)
                        tally.count = tally.count + 1
                        tally.addSeconds(NightDate.observingNight(item.start), readout)
                    }
                }
            }
        }

        // Rows are ordered by median minutes per night, then by total minutes, both descending.
        val rows = counts.map { (name, tally) ->
            val perNight = qualifying.map { (tally.secondsByNight[it] ?: 0.0) / 60.0 }
            InventoryRow(
                name,
                tally.category,
                tally.reason,
                tally.count,
                tally.secondsByNight.values.sum() / 60.0,
                OverheadSampleStats.summarize(perNight).medianSec ?: 0.0,
            )
        }.sortedWith(
            compareByDescending<InventoryRow> { it.medianMinutesPerNight }.thenByDescending { it.totalMinutes }
        )
        val byCategory = summarizeByCategory(timelines)
        val failed = results.filter { it.outcome == SpanOutcome.FAILED }

        // Interrupted lights are listed in StopReason order and only for reasons with items.
        return OverheadInventory(
            qualifying.size,
            targetRuns.size,
            rows,
            flaggedRuns.size,
            flaggedRuns.sumOf { it.durationSeconds } / 60.0,
            byCategory,
            failed.size,
            failed.sumOf { it.durationSec } / 60.0,
            StopReason.entries.mapNotNull { reason ->
                lightItems[reason]?.let { items ->
                    InterruptedLights(
                        reason,
                        items.size,
                        (lightSeconds[reason] ?: 0.0) / 60.0,
                        lightNights.getValue(reason).sorted(),
                    )
                }
            },
        )
    }

    /**
     * For each interval between consecutive [boundaries], the item running over it: of the
     * items started by the interval's start and not ended before its end, the one with the
     * latest start (ties go to the earlier item), or null when none is.
     */
    fun assignItemsToIntervals(items: List<NinaSpan>, boundaries: List<LocalDateTime>): Array<NinaSpan?> {
        // max(0, …) keeps an empty boundary list from producing a negative array size.
        val running = arrayOfNulls<NinaSpan>(max(0, boundaries.size - 1))
        if (items.isEmpty()) {
            return running
        }
        val byStart = items.indices.sortedBy { items[it].start }
        // Top of the queue is the latest-started item; on equal starts the lower index wins.
        val active = PriorityQueue<Int>(compareByDescending<Int> { items[it].start }.thenBy { it })
        var next = 0
        for (i in running.indices) {
            val from = boundaries[i]
            val to = boundaries[i + 1]
            // Items start running at the interval start if they began at or before it.
            while (next < byStart.size && !items[byStart[next]].start.isAfter(from)) {
                active.add(byStart[next++])
            }
            while (active.isNotEmpty()) {
                // Lazy removal: only the top is checked, so an ended item buried under a
                // later-starting one stays queued until it surfaces. That is enough because only
                // the top is ever read. Example: A 0–10, B 5–6, boundaries 0,5,6,10 give A, B,
                // then A once B is popped at [6,10).
                if (!items[active.peek()].end.isBefore(to)) break
                active.poll()
            }
            running[i] = active.peek()?.let { items[it] }
        }
        return running
    }

    /** Whether the run is flagged by its analyzer or has a step named after an unsafe condition. */
    fun containsMessage(run: NightWindow): Boolean =
        run.sequence.containsMessage(run) ||
            run.triggers.any { unsafePattern.containsMatchIn(it.nodeClass) } ||
            run.sequence.containsPointIn(run)

    /** The first time at or after [edge], or the first time at all when there is no edge. */
    fun firstAtOrAfter(times: List<LocalDateTime>, edge: LocalDateTime?): LocalDateTime? =
        times.firstOrNull { edge == null || !it.isBefore(edge) }

    /**
     * The nights whose observable time between dusk and dawn adds up to at least half an hour.
     * Without a [resolver] the recorded times are used as they are.
     */
    fun qualifyingNights(timelines: List<NightLogAnalyzer>, almanac: NightResolver, resolver: NightZoneResolver?): Set<LocalDate> {
        // Only runs flagged by containsMessage supply run windows.
        val runsByNight = timelines.flatMap { it.getSegments() }.filter { containsMessage(it) }.groupBy { it.nightDate }
        val interruptsByNight = timelines.flatMap { timeline ->
            timeline.source.points.filterIsInstance<SafetyInterrupt>().map { timeline to it }
        }.groupBy { NightDate.observingNight(it.second.timestamp) }
        val valuesByNight = timelines.flatMap { it.timedValues }.groupBy { NightDate.observingNight(it.timestamp) }
        val boundaries = timelines.flatMap { it.sourceTimes }
        val spansByNight = timelines.flatMap { timeline -> timeline.source.spans.map { timeline to it } }
            .groupBy { NightDate.observingNight(it.second.start) }
        val sources = timelines.map { it.source }

        val qualifying = HashSet<LocalDate>()
        // Candidate nights come only from flagged runs, safety interrupts and timed values. A
        // night with spans alone is never considered.
        for (night in runsByNight.keys + interruptsByNight.keys + valuesByNight.keys) {
            // Nights the almanac gives no darkness for are skipped.
            val darkness = almanac.findNight(night) ?: continue
            val zone = if (resolver == null) {
                NightClock.empty()
            } else {
                NightClock.create(night, darkness, resolver, sources)
            }
            val seconds = if (zone.isFixedOffset) {
                val runWindows = (runsByNight[night] ?: emptyList()).map { it.start to it.end }
                val interruptTimes = (interruptsByNight[night] ?: emptyList()).map { it.second.timestamp }.sorted()
                val nightSpans = spansByNight[night] ?: emptyList()
                observableSeconds(
                    darkness,
                    runWindows,
                    interruptTimes,
                    nightSpans.minOfOrNull { it.second.start },
                    nightSpans.maxOfOrNull { it.second.end },
                    valuesByNight[night] ?: emptyList(),
                    boundaries,
                )
            } else {
                val shiftedSpans = (spansByNight[night] ?: emptyList()).map { (timeline, span) ->
                    zone.adjustInterval(timeline.source, span)
                }
                val shiftedDarkness = zone.localizeDarkness(darkness)
                val runWindows = (runsByNight[night] ?: emptyList()).map { run ->
                    val source = run.sequence.source
                    // A shifted run window opens when its first item ends and closes when its last
                    // item starts.
                    val start = run.startEvent?.let { zone.adjustInterval(source, it).end } ?: zone.localizeTime(run.start)
                    val end = run.endEvent?.let { zone.localizeWithThreshold(source, it.seq, it.start) } ?: zone.localizeTime(run.end)
                    start to end
                }
                val interruptTimes = (interruptsByNight[night] ?: emptyList()).map { (timeline, interrupt) ->
                    zone.localizeWithThreshold(timeline.source, interrupt.sequence, interrupt.timestamp)
                }.sorted()
                observableSeconds(
                    shiftedDarkness,
                    runWindows,
                    interruptTimes,
                    shiftedSpans.minOfOrNull { it.start },
                    shiftedSpans.maxOfOrNull { it.end },
                    zone.recordsForNight(timelines, night),
                    zone.collectEventTimes(timelines),
                )
            }
            // 1800 seconds is the half-hour threshold.
            if (seconds >= 1800.0) {
                qualifying += night
            }
        }
        return qualifying
    }

    /**
     * Seconds between dusk and dawn covered by at least one observable window. With timed
     * values the windows come from them; otherwise they are the run windows, extended from
     * the first interruption after the last span to dawn and from the first interruption
     * before the first span to that span.
     */
    fun observableSeconds(
        darkness: NightDarkness,
        runWindows: List<Pair<LocalDateTime, LocalDateTime>>,
        interruptTimes: List<LocalDateTime>,
        firstStart: LocalDateTime?,
        lastEnd: LocalDateTime?,
        values: List<SafetyState>,
        boundaries: List<LocalDateTime>,
    ): Double {
        val windows: ArrayList<Pair<LocalDateTime, LocalDateTime>>
        // Timed values, when present, replace the run and interruption windows entirely.
        if (values.isNotEmpty()) {
            windows = ArrayList(WindowCalculator.toIntervals(values, boundaries))
        } else {
            val inNight = interruptTimes.filter { !it.isBefore(darkness.dusk) && !it.isAfter(darkness.dawn) }
            windows = ArrayList(runWindows)
            // Window from the first in-night interruption at or after the last span's end until
            // dawn. Without spans, the first interruption at all is used.
            firstAtOrAfter(inNight, lastEnd)?.let { windows.add(it to darkness.dawn) }
            if (firstStart != null) {
                // Window from the first in-night interruption before the first span up to that
                // span.
                inNight.firstOrNull { it.isBefore(firstStart) }?.let { windows.add(it to firstStart) }
            }
        }

        // Windows are clipped to dusk–dawn, and ones left empty are dropped before merging.
        val clipped = windows.mapNotNull { (from, to) ->
            val start = maxOf(from, darkness.dusk)
            val end = minOf(to, darkness.dawn)
            if (start.isBefore(end)) start to end else null
        }.sortedBy { it.first }

        // Sum the union of the clipped windows.
        var total = 0.0
        var openStart: LocalDateTime? = null
        var openEnd: LocalDateTime? = null
        for ((start, end) in clipped) {
            // Windows that overlap or touch (start at or before the open end) merge. Example:
            // [1,3], [2,5], [6,7] sum to 4 + 1 = 5 units.
            if (openEnd != null && !start.isAfter(openEnd)) {
                if (end.isAfter(openEnd)) {
                    openEnd = end
                }
                continue
            }
            if (openStart != null) {
                // openEnd is always set together with openStart, so it is non-null here.
                total += secondsBetween(openStart, openEnd!!)
            }
            openStart = start
            openEnd = end
        }
        if (openStart != null) {
            total += secondsBetween(openStart, openEnd!!)
        }
        return total
    }

    /** The inventory row a sequence step is charged to: its name, category and reason. */
    private fun classifyStep(run: NightWindow, item: NinaSpan): Triple<String, NightPlanModel?, String?> =
        when (item.nodeClass) {
            "CenterAndRotate" ->
                if (run.crossesNight && run.sequence.isWithinSafeWindow(item)) {
                    Triple("CenterAndRotate inside a flip", NightPlanModel.MERIDIAN_FLIP, null)
                } else {
                    Triple("CenterAndRotate", NightPlanModel.SLEW_CENTER_ROTATE, "a same-target re-lock is charged 0")
                }
            "StartGuiding" ->
                if (item.durationSeconds >= 1.0) {
                    Triple("StartGuiding, a real start", NightPlanModel.SLEW_CENTER_ROTATE, "folded into slew / flip")
                } else {
                    Triple("No-op StartGuiding / SwitchFilter (already guiding, already there)", null, null)
                }
            "SwitchFilter" ->
                if (item.durationSeconds >= 1.0) {
                    Triple("SwitchFilter, an actual move", null, null)
                } else {
                    Triple("No-op StartGuiding / SwitchFilter (already guiding, already there)", null, null)
                }
            "RunAutofocus" -> Triple("RunAutofocus", NightPlanModel.AUTOFOCUS, "filter change, periodic")
            "Dither" -> Triple("Dither", NightPlanModel.DITHER, null)
            else ->
                if (run.crossesNight && !exemptStepPattern.containsMatchIn(item.nodeClass)) {
                    Triple("Flip steps (DoFlip+, PassMeridian+, StopGuiding, the wait)", NightPlanModel.MERIDIAN_FLIP, null)
                } else {
                    Triple(item.nodeClass, null, null)
                }
        }

    /**
     * Why each interrupted item stopped: unsafe when it ended within a minute of an unsafe
     * time, end of night when it was the last item to start that night, else other.
     */
    fun classifyItems(timelines: List<NightLogAnalyzer>): List<Pair<NinaSpan, StopReason>> {
        val lastStartByNight = HashMap<LocalDate, LocalDateTime>()
        for (timeline in timelines) {
            for (item in timeline.sortedItems) {
                val night = NightDate.observingNight(item.start)
                val latest = lastStartByNight[night]
                // Ties keep the earlier value; the result is the latest start per night over all
                // timelines.
                if (latest != null && !item.start.isAfter(latest)) {
                    continue
                }
                lastStartByNight[night] = item.start
            }
        }

        val classified = ArrayList<Pair<NinaSpan, StopReason>>()
        for (timeline in timelines) {
            for (item in timeline.sortedItems) {
                if (item.isInterruptedItem()) {
                    // Within 60 seconds either side of any unsafe time on the same timeline.
                    val nearUnsafe = timeline.pointTimes.any { abs(secondsBetween(it, item.end)) <= 60.0 }
                    classified += item to when {
                        // Unsafe takes precedence over end of night.
                        nearUnsafe -> StopReason.UNSAFE
                        // Every interrupted item starting exactly at the night's latest start
                        // counts as end of night, even across timelines.
                        lastStartByNight[NightDate.observingNight(item.start)] == item.start -> StopReason.END_OF_NIGHT
                        else -> StopReason.OTHER
                    }
                }
            }
        }
        return classified
    }

    /** Per-reason rollup of [classifyItems]: item count, minutes and the nights they fell on. */
    private fun summarizeByCategory(timelines: List<NightLogAnalyzer>): List<InterruptedLights> {
        val byReason = HashMap<StopReason, MutableList<NinaSpan>>()
        for ((item, reason) in classifyItems(timelines)) {
            byReason.getOrPut(reason) { ArrayList() }.add(item)
        }
        return StopReason.entries.mapNotNull { reason ->
            byReason[reason]?.let { items ->
                InterruptedLights(
                    reason,
                    items.size,
                    items.sumOf { it.durationSeconds } / 60.0,
                    items.map { NightDate.observingNight(it.start) }.distinct().sorted(),
                )
            }
        }
    }

    private fun tally(
        counts: LinkedHashMap<String, ItemTally>,
        name: String,
        category: NightPlanModel?,
        reason: String? = null,
    ): ItemTally = counts.getOrPut(name) { ItemTally(category, reason) }
}

/** The name the plan and report builders give the night summarizer. */
typealias NightSummarizer = NameMatcher
