/*
 * Turns parsed imaging-session logs and observing plans into one scorecard per night. buildNights
 * drops simulator processes and wraps each remaining process in a NightLogAnalyzer. It then takes
 * every night that has valid frames or a plan, gets planned hours from PlanHoursCalculator, and
 * has buildNight compare them with the frames taken. buildNight matches planned frames with logged
 * and interrupted frames by target and filter, adds notes and subtotals, counts calibration runs
 * and splits the night's darkness into minutes. Progress goes from 0 to 0.3 while the analyzers
 * are built, is set to 0.4 at the night loop, and then rises toward 1.0. describeComparison and
 * describeSource turn a finished scorecard into text.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object NightReportBuilder2 {

    /**
     * Every clock time shown in notes and residual labels uses this 24-hour hours:minutes format.
     */
    private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** The per-night scorecards, for every night that has either imaging in a log or planned hours. */
    fun buildNights(
        result: NinaLogParseResult,
        plans: List<NightPlan>,
        resolver: NightResolver,
        progress: FractionRange,
        dark: Map<LocalDate, Int>,
    ): List<NightScorecard> {
        // Simulator-tagged processes are dropped here, so they count as neither imaging nor logged
        // activity on any night.
        val logs = result.processes
            .filter { p -> p.tags.none(CalibrationMode.SIMULATOR::equals) }
        val actual = logs
            .mapIndexed { i, p ->
                progress.reached(0.3 * i / logs.size)
                NightLogAnalyzer(p)
            }
        val plansByNight = plans.groupBy(NightPlan::night)
        // Only valid frame events count here, and this set alone decides the IMAGED outcome.
        val actualNights = actual.flatMap { a ->
            a.validEvents.map { NightDate.observingNight(it.start) }
        }.toSet()
        // Both sides are sets, so a night that is both planned and imaged appears once. Nights are
        // processed in ascending date order.
        val allNights = (actualNights + plansByNight.keys).sorted()

        // Nights on which the log shows any activity at all, frames or not.
        val loggedNights = actual.flatMap { a ->
            a.source.spans.map { NightDate.observingNight(it.start) } +
                a.source.points.filterNot { it is SafetyState }
                    .map { NightDate.observingNight(it.timestamp) } +
                a.source.triggers.map { NightDate.observingNight(it.at) }
        }.toSet()

        // Computed once for the whole log and shared by every night.
        val itemReasons = NightSummarizer.classifyItems(actual).toMap()
        // Segments from every analyzer are gathered once and then filtered to each night inside
        // the loop.
        val windows = actual.flatMap { it.getSegments() }

        progress.reached(0.4)
        return allNights.mapIndexed { i, night ->
            progress.reached(0.4 + 0.6 * i / allNights.size)
            // dk may be null when the resolver knows nothing about the night. Dusk is then passed
            // as null, and a night missing from dark counts as 0.
            val dk = resolver.findNight(night)
            // The outcome is checked in order, so IMAGED beats NO_LIGHT beats NO_LOG. A night that
            // only appears in a plan and has no log activity becomes NO_LOG. siteNote is set
            // afterwards by copy, on top of what buildNight produced.
            PlanHoursCalculator.summarizeNight(plansByNight[night].orEmpty(), dk?.dusk, dark[night] ?: 0)
                .buildNight(night, actual, dk,
                    when (night) {
                        in actualNights -> NightOutcome.IMAGED
                        in loggedNights -> NightOutcome.NO_LIGHT
                        else -> NightOutcome.NO_LOG
                    }, itemReasons, windows.filter { it.nightDate == night })
                .copy(siteNote = resolver.describeNight(night))
        }
    }

    /**
     * One night's scorecard: the planned frames against the frames taken and interrupted, per
     * target and filter.
     */
    private fun StitchedPlans.buildNight(
        night: LocalDate,
        actual: List<NightLogAnalyzer>,
        dk: NightDarkness?,
        outcome: NightOutcome,
        itemReasons: Map<NinaSpan, StopReason>,
        windows: List<NightWindow>,
    ): NightScorecard {
        // Valid frame events from all processes that fall on this observing night, attributed and
        // sorted by start time.
        val segments = actual.flatMap { a ->
            a.validEvents.filter {
                NightDate.observingNight(it.start) == night
            }.map { a.attributeFrame(it) }
        }.sortedBy { it.event.start }
        // Interrupted items are gathered the same way from sortedItems, so aborted frames form
        // their own rows in the tallies.
        val interrupts = actual.flatMap { a ->
            a.sortedItems.filter {
                it.isInterruptedItem() && NightDate.observingNight(it.start) == night
            }.map { a.attributeFrame(it) }
        }.sortedBy { it.event.start }
        val points = actual.flatMap { it.pointTimes }
            .filter { NightDate.observingNight(it) == night }
            .sorted()
        val lastFrame = segments.maxOfOrNull { it.event.end }
        val firstAlert = points.firstOrNull()
        // lastFrame is null when no frame was taken that night. unsafeAt chooses between the 'held
        // the rest of the night' note and the plain alert note.
        val unsafeAt = NightSummarizer.firstAtOrAfter(points, lastFrame)

        val planned = frames
        // Planned frames first, in the plan's order, so the rows follow the plan.
        val namedFrames = LinkedHashSet<Pair<String, String>>()
        val plannedNames = HashMap<Pair<String, String>, FrameTally>()
        if (planned != null) {
            for (p in planned) {
                // Missing target or filter becomes "(unattributed)", so such plan entries share a
                // row with log frames that also lack a target or filter.
                val key = (p.target ?: "(unattributed)") to (p.filter ?: "(unattributed)")
                namedFrames += key
                // Repeated plan entries for the same target and filter add their tallies into one.
                plannedNames[key] = (plannedNames[key] ?: FrameTally.EMPTY) + FrameTally.of(p.count, p.exposureSec)
            }
        }
        val byPlan = segments.groupBy { it.name to it.label }
        val interruptByPlan = interrupts.groupBy { it.name to it.label }
        // Log keys are added after plan keys. LinkedHashSet keeps the first insertion, so planned
        // rows stay in plan order and unplanned rows follow in the order they first appeared.
        for (a in (segments + interrupts).sortedBy { it.event.start }) {
            namedFrames += a.name to a.label
        }

        val rows = ArrayList<ScorecardRow>()
        for (key in namedFrames) {
            // null means the night has no plan at all. EMPTY means there is a plan but it planned
            // nothing for this row.
            val plannedTally = if (planned == null) null else plannedNames[key] ?: FrameTally.EMPTY
            val actualTally = (byPlan[key] ?: emptyList()).sumTotals()
            val aborted = interruptByPlan[key] ?: emptyList()
            val notes = ArrayList<String>()
            if (planned != null && key !in plannedNames) notes += "not in the plan"
            // Under-run on a night that produced logs is only worth a word when the night
            // raised an alert. No log means no data, not a bad night.
            if (plannedTally != null &&
                outcome != NightOutcome.NO_LOG &&
                actualTally.count < plannedTally.count && firstAlert != null
            ) {
                // For example, with an alert at 23:10 and unsafeAt null, the note reads "unsafe
                // from 23:10".
                notes += if (unsafeAt != null) {
                    "unsafe from ${unsafeAt.format(timeFormat)}, held the rest of the night"
                } else "unsafe from ${firstAlert.format(timeFormat)}"
            }
            // One note per stop reason, not one per interrupted frame.
            if (aborted.isNotEmpty()) {
                // Interrupts with no classified reason fall under OTHER. Sorting by ordinal keeps
                // the reason order stable.
                val byReason = aborted.groupBy { itemReasons[it.event] ?: StopReason.OTHER }
                notes += byReason.entries
                    .sortedBy { it.key.ordinal }
                    .joinToString("; ") { it.describeInterrupts() }
            }
            // The key check keeps unplanned rows from also getting "more than planned". Those rows
            // already carry "not in the plan".
            if (plannedTally != null &&
                actualTally.count > plannedTally.count && key in plannedNames
            ) {
                notes += "more than planned"
            }
            // All notes are joined with "; ". The field is null, not empty, when there are no
            // notes.
            rows += ScorecardRow(key.first, key.second, plannedTally, actualTally,
                aborted.sumTotals(), notes.takeIf { it.isNotEmpty() }?.joinToString("; "))
        }
        val byTarget = rows.groupBy(ScorecardRow::target)
        // Per-target subtotals carry a planned total only when the night has a plan.
        val targetTotals = byTarget.map { (target, rs) ->
            rs.toTotalsRow(target, frames != null)
        }
        val totals = rows.toTotalsRow("Night total", frames != null)

        // Not having a log is not the same as not taking light.
        val lightSeconds = outcome.takeUnless { it == NightOutcome.NO_LOG }
            ?.let { segments.sumOf { it.event.exposure?.exposureSec ?: 0.0 } }
        val mechanics = if (outcome == NightOutcome.NO_LOG) null else namedCalibrations(night, actual)
        return NightScorecard(night, dk, this, outcome, totalSeconds,
            lightSeconds,
            rows, targetTotals, totals, firstAlert,
            if (dk != null && lightSeconds != null) residualBreakdown(
                night, dk, segments, windows, actual, lightSeconds, unsafeAt) else emptyList(),
            mechanics)
    }

    /** The calibration runs of the night, counted per name by how they ended. */
    private fun namedCalibrations(night: LocalDate, actual: List<NightLogAnalyzer>): NightFlats {
        // Pairs a run with its label, or "(unattributed)" when it has none, so the runs can be
        // counted per name.
        class NamedRun(val name: String, val run: NinaWindow)

        val runs = actual.flatMap { a ->
            a.intervals.filter { NightDate.observingNight(it.start) == night }
                .map { NamedRun(it.label ?: "(unattributed)", it) }
        }.sortedBy { it.run.start }
        // Names are listed in the order they first appear by start time. A run whose source is
        // none of the three outcomes is not counted.
        val counts = runs.map { it.name }.distinct().map { name ->
            val ofName = runs.filter { it.name == name }
            FlatFilterCount(name,
                ofName.count { it.run.source == SpanOutcome.FINISHED },
                ofName.count { it.run.source == SpanOutcome.INTERRUPTED },
                ofName.count { it.run.source == SpanOutcome.FAILED })
        }
        // The end time of the latest finished run, or null if none finished.
        val lastFinished = runs.filter { it.run.source == SpanOutcome.FINISHED }.maxOfOrNull { it.run.end }
        return NightFlats(counts, lastFinished)
    }

    /**
     * Rows without a planned tally add EMPTY, so the planned total can be partial but is never
     * null when hasPlan is true.
     */
    private fun List<ScorecardRow>.toTotalsRow(label: String, hasPlan: Boolean): ScorecardSubtotal =
        ScorecardSubtotal(label,
            if (hasPlan) fold(FrameTally.EMPTY) { acc, row -> acc + (row.planned ?: FrameTally.EMPTY) } else null,
            fold(FrameTally.EMPTY) { acc, row -> acc + row.actual },
            fold(FrameTally.EMPTY) { acc, row -> acc + row.aborted })

    /**
     * Where the night's darkness went, in minutes: before the first frame, after the last one,
     * weather holds, the summarized items, and whatever is left over.
     */
    private fun residualBreakdown(
        night: LocalDate,
        dk: NightDarkness,
        frames: List<AttributedFrame>,
        windows: List<NightWindow>,
        actual: List<NightLogAnalyzer>,
        lightSeconds: Double,
        unsafeAt: LocalDateTime?,
    ): List<ResidualItem> {
        val segments = ArrayList<ResidualItem>()
        val lightStart = frames.minOfOrNull { it.event.start }
        val lightEnd = frames.maxOfOrNull { it.event.end }
        // With no frames, a single row takes the whole darkness. It is AFTER_LAST_FRAME when an
        // unsafe time is known and NOT_BROKEN_DOWN when it is not.
        if (lightStart == null || lightEnd == null) {
            segments += ResidualItem(unsafeAt
                ?.let { "No frame completed \u2014 unsafe from ${it.format(timeFormat)}" }
                ?: "No frame completed",
                if (unsafeAt != null) ResidualKind.AFTER_LAST_FRAME
                else ResidualKind.NOT_BROKEN_DOWN,
                dk.darknessSeconds / 60.0)
            return segments
        }
        // Clamped at zero, so a first frame that starts before dusk gives 0 minutes rather than a
        // negative value.
        segments += ResidualItem("Before the first frame (startup, first centring)",
            ResidualKind.BEFORE_FIRST_FRAME,
            maxOf(0.0, secondsBetween(dk.dusk, lightStart)) / 60.0)
        segments += ResidualItem(unsafeAt
            ?.let { "After the last frame \u2014 unsafe from ${it.format(timeFormat)} to dawn" }
            ?: "After the last frame, to dawn",
            ResidualKind.AFTER_LAST_FRAME,
            maxOf(0.0, secondsBetween(lightEnd, dk.dawn)) / 60.0)

        // Only segments that NightSummarizer flags by message count as weather holds. The row
        // shows how many there were.
        val holds = windows.filter { NightSummarizer.containsMessage(it) }
        if (holds.isNotEmpty()) {
            segments += ResidualItem("Weather holds between frames (${holds.size})",
                ResidualKind.WEATHER_HOLD,
                holds.sumOf { it.durationSeconds } / 60.0)
        }

        // The summary is limited to this one night.
        val summary = NightSummarizer.summarize(actual, windows, listOf(night), emptyList())
        for (item in summary.rows) {
            if (item.totalMinutes <= 0.0) continue
            // Interrupted frames are carved out of the idle time as rows of their own.
            if (item.label == "No item running (sequencer and trigger evaluation)" &&
                summary.noItemInterrupted.isNotEmpty()
            ) {
                // For example, 30 idle minutes with 12 minutes of interrupted frames give an idle
                // row of 18 minutes plus one row for each interrupted group.
                val rest = item.totalMinutes - summary.noItemInterrupted.sumOf { it.minutes }
                if (rest > 0.0) {
                    segments += ResidualItem(item.label, ResidualKind.UNMODELLED, rest)
                }
                for (f in summary.noItemInterrupted) {
                    segments += ResidualItem(
                        "An interrupted LIGHT frame (${f.cause.label}; ${f.frames} frame" +
                            (if (f.frames == 1) "" else "s") +
                            ") \u2014 the frame's own time, no item running",
                        ResidualKind.UNMODELLED, f.minutes)
                }
                // Skips the generic append below, so the idle row is not added a second time.
                continue
            }
            segments += ResidualItem(item.label,
                if (item.isUnmodelled) ResidualKind.UNMODELLED else ResidualKind.MODELLED,
                item.totalMinutes, item.modelledBy)
        }

        // Whatever the rows above do not account for, so that they add up to the darkness.
        val unexplained = (dk.darknessSeconds - lightSeconds) / 60.0 - segments.sumOf { it.minutes }
        // For example, 600 minutes of darkness, 400 minutes of light and 195 minutes of rows leave
        // 5 minutes. The result can be negative when the rows overrun the darkness. Anything under
        // 0.05 minutes (3 seconds) is treated as rounding and left out.
        if (abs(unexplained) >= 0.05) {
            segments += ResidualItem("Not broken down (between NINA processes, or outside darkness)",
                ResidualKind.NOT_BROKEN_DOWN, unexplained)
        }
        return segments
    }

    /**
     * A failure outranks everything else, and its count includes unreadable plans. No plans gives
     * null.
     */
    fun describeComparison(scorecard: NightScorecard): String? {
        val replans = scorecard.stitched.plans
        return when {
            scorecard.stitched.failure != null ->
                "Plans not compared: ${replans.size + scorecard.stitched.unreadable} for this night, " +
                    "but ${scorecard.stitched.failure}."
            replans.isEmpty() -> null
            replans.size == 1 ->
                "Plan compared: ${replans.single().source} (${replans.single().kind.label})."
            else -> {
                // A plan with no written time shows as "?". Three plans written at 21:00, 23:30
                // and 01:15 read "(21:00, then replans at 23:30 and 01:15)". With two plans the
                // text reads "a replan at".
                val times = replans.map { p ->
                    p.writtenAt?.format(timeFormat) ?: "?"
                }
                "Plans compared: ${replans.size} for this night " +
                    "(${times.first()}, then ${times.drop(1).let {
                        if (it.size == 1) "a replan at ${it.single()}"
                        else "replans at ${it.dropLast(1).joinToString(", ")} and ${it.last()}"
                    }}), each for the hours it governed."
            }
        }
    }

    /**
     * Returns null unless the scorecard was built from a stitched plan.
     */
    fun describeSource(scorecard: NightScorecard): String? = when {
        !scorecard.isStitchedPlan -> null
        scorecard.stitched.plans.size == 1 -> "from ${scorecard.stitched.plans.single().source}"
        else -> "from ${scorecard.stitched.plans.size} plans, each for the hours it governed"
    }

    /** A frame from the log with the target and filter it was taken for. */
    private class AttributedFrame(
        val name: String,
        val label: String,
        val event: NinaSpan,
        private val frame: NightLogAnalyzer,
    )

    /**
     * Frames with no enclosing target or no label are filed under "(unattributed)", the same key
     * used for plan entries that lack them.
     */
    private fun NightLogAnalyzer.attributeFrame(event: NinaSpan) =
        AttributedFrame(event.enclosingTarget ?: "(unattributed)",
            getEventLabel(event) ?: "(unattributed)", event, this)

    /**
     * Each frame counts once, and a frame without exposure data adds 0 seconds.
     */
    private fun List<AttributedFrame>.sumTotals(): FrameTally =
        fold(FrameTally.EMPTY) { acc, it -> acc + FrameTally.of(1, it.event.exposure?.exposureSec ?: 0.0) }

    private fun Map.Entry<StopReason, List<AttributedFrame>>.describeInterrupts(): CharSequence {
        val (reason, frames) = this
        val spent = frames.sumOf { it.event.durationSeconds }
        // For one frame the note reads like "1 frame interrupted (clouds, 42 s in)". For several
        // it gives the count and the total seconds spent.
        return if (frames.size == 1) "1 frame interrupted (${reason.label}, ${formatWhole(spent)} s in)"
        else "${frames.size} frames interrupted (${reason.label}, ${formatWhole(spent)} s spent)"
    }
}
