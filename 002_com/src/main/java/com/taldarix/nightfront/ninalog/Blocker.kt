package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.Angles
import com.taldarix.nightfront.astro.Spherical
import com.taldarix.nightfront.scheduler.ScheduleMath
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.roundToInt

/** Builds overhead recommendations from parsed NINA sessions. */
object Blocker {
    /**
     * Analyzes one parsed NINA session into a full [OverheadRecommendation].
     *
     * [excluded] names the targets whose repeated centering counts as a moving re-center.
     * [plan] is the paired PHD2 settle evidence used by the Dither row.
     * [state] receives progress feedback.
     */
    fun analyze(
        parseResult: NinaLogParseResult,
        currentValues: OverheadCurrentValues,
        switches: AutofocusSwitches? = null,
        excluded: Set<String> = emptySet(),
        plan: Phd2Log? = null,
        state: FractionRange = FractionRange.noOp,
    ): OverheadRecommendation {
        val active = parseResult.activeProcesses
        val sessions = active.mapIndexed { index, process ->
            state.reached(0.1 * index / active.size)
            NightLogAnalyzer(process)
        }
        state.reached(0.1)
        val nightStart = HashMap<LocalDate, LocalDateTime>()
        for (session in sessions) {
            for (span in session.validEvents) {
                // Nights are keyed by the span's start, so a span that crosses the night boundary
                // stays with the night it began in.
                val night = NightDate.observingNight(span.start)
                val existing = nightStart[night]
                if (existing == null || span.start.isBefore(existing)) {
                    nightStart[night] = span.start
                }
            }
        }
        val nightEnd = HashMap<LocalDate, LocalDateTime>()
        val nightDuration = HashMap<LocalDate, Double>()
        for (session in sessions) {
            for (span in session.validEvents) {
                val night = NightDate.observingNight(span.start)
                val existing = nightEnd[night]
                if (existing == null || span.end.isAfter(existing)) {
                    nightEnd[night] = span.end
                }
                // A night's duration adds exposure seconds where a span has an exposure and the
                // span's own length otherwise.
                nightDuration.merge(night, span.exposure?.exposureSec ?: span.durationSeconds, Double::plus)
            }
        }
        // Only nights with at least one valid event appear, in date order.
        val sessionNights = nightStart.keys.sorted()

        val allEvents = sessions.flatMap { it.ninaEvents }
        val flips = allEvents.filter { it.isMeridianFlip }
        state.reached(0.2)
        val overheadEvents = ArrayList<OverheadEvent>()
        // A dither gap contains a Dither step and nothing but dither-related steps.
        val dithers = allEvents.filter {
            // A gap is a dither only if it holds a Dither trigger and every trigger is in
            // excludedNina. Meridian flips never count, even when they contain a dither.
            !it.isMeridianFlip && it.triggers.any { t -> t.nodeClass == "Dither" } &&
                it.triggers.all { t -> excludedNina.contains(t.nodeClass) }
        }
        for (ev in dithers) {
            addEvent(overheadEvents, OverheadAction.DITHER, ev.session, ev.start, ev.durationSec)
        }
        val ninaSettles = sessions.flatMap { session ->
            session.source.records.filterIsInstance<DitherSettle>().map { session to it }
        }
        for ((session, ds) in ninaSettles.filter { it.second.isSuccess }) {
            addEvent(overheadEvents, OverheadAction.DITHER_SETTLE, session, ds.at, ds.settleSec)
        }
        val ninaFailedSettles = ninaSettles.filter { !it.second.isSuccess }.map { (_, ds) ->
            FailedDitherSettle(ds.at, ds.settleSec)
        }.sortedWith(compareBy { it.at })
        val phd2Settles = Phd2SettleExtractor.extract(plan)
        val settleCoveredNights = ninaSettles.filter { it.second.isSuccess }
            .mapTo(HashSet<LocalDate>()) { NightDate.observingNight(it.second.at) }
        val settleAnyNights = ninaSettles.mapTo(HashSet<LocalDate>()) { NightDate.observingNight(it.second.at) }
        // PHD2 evidence only fills gaps. A PHD2 success counts only on nights with no successful
        // NINA settle. A PHD2 failure counts only on nights with no NINA settle record at all.
        val phd2Unsettled = phd2Settles.filter { it.isSuccess && !settleCoveredNights.contains(it.night) }
        val phd2Failed = phd2Settles.filter { !it.isSuccess && !settleAnyNights.contains(it.night) }
            .map { FailedDitherSettle(it.at, it.settleSec) }
        val enhancedSettleTimes = ninaSettles.filter { it.second.isSuccess }.map { it.second.settleSec }
        val dithersTotal = DitherSettleReport(
            enhancedSettleTimes,
            ninaFailedSettles,
            phd2Unsettled.map { it.settleSec },
            phd2Failed,
        )
        val ditherFailures = countFailures(sessions) { isDither(it) }
        // Failed settles from NINA and uncovered PHD2 failures add to the failed Dither steps.
        val ditherCounts = ditherFailures.copy(
            failed = ditherFailures.failed + ninaFailedSettles.size + phd2Failed.size,
        )
        val ditherRow = ditherRow(
            currentValues,
            ninaSettles.filter { it.second.isSuccess }.map { NightDate.observingNight(it.second.at) to it.second.settleSec },
            dithers.map { NightDate.observingNight(it.start) to it.durationSec },
            ditherCounts,
            phd2Settles.filter { it.isSuccess }.map { it.night to it.settleSec },
        )
        // Flip time excludes the dithers and autofocus runs that happened inside the flip.
        val flipDurations = flips.map { flip ->
            val duration = flip.durationSec - flip.triggers
                .filter { it.nodeClass == "Dither" || it.nodeClass == "RunAutofocus" }
                .sumOf { it.durationSeconds }
            addEvent(overheadEvents, OverheadAction.FLIP, flip.session, flip.start, duration)
            duration
        }
        // Unmatched flips are log entries with no flip event matching their window in the same
        // session.
        val flipTotal = sessions.sumOf { it.flipLogEntries.size }
        val flipMatched = sessions.sumOf { session ->
            session.flipWindows.count { flipWindow ->
                flips.any { it.session === session && it.matches(flipWindow.start, flipWindow.end) }
            }
        }
        val autofocusDurations = ArrayList<Double>()
        val startupAutofocusDurations = ArrayList<Double>()
        for (session in sessions) {
            for (step in session.steps) {
                if (step.nodeClass == "RunAutofocus" && step.status == StepStatus.FINISHED) {
                    // Autofocus runs on a night with no valid events are skipped entirely. Runs
                    // that start before that night's first valid event count as startup autofocus,
                    // not as per-session autofocus.
                    val firstStart = nightStart[NightDate.observingNight(step.start)] ?: continue
                    if (step.start.isBefore(firstStart)) {
                        startupAutofocusDurations.add(step.durationSeconds)
                        addEvent(overheadEvents, OverheadAction.AUTOFOCUS_STARTUP, session, step.start, step.durationSeconds)
                        continue
                    }
                    autofocusDurations.add(step.durationSeconds)
                    addEvent(overheadEvents, OverheadAction.AUTOFOCUS, session, step.start, step.durationSeconds)
                }
            }
        }
        val autofocusFailures = countFailures(sessions) { isRunAutofocus(it) }
        state.reached(0.3)
        val centerReport = CenterAnalyzer.analyze(sessions, sessionNights)
        state.reached(0.4)
        val autofocusRuns = AutofocusCountsAnalyzer.analyze(sessions, nightStart, nightEnd, nightDuration, switches)
        state.reached(0.5)
        // Gap analysis reports its own progress within 0.5 to 0.8.
        val gapReport = GapAnalyzer.analyze(
            sessions, allEvents, sessionNights, autofocusRuns.recommendations, state.slice(0.5, 0.8),
        )
        val nightSummaries = NightSummaries.build(sessions, sessionNights, centerReport, autofocusRuns)
        state.reached(0.9)
        val measured = measureSlews(sessions, centerReport, excluded)
        val slews = measured.map { it.second }
        for ((session, slew) in measured) {
            addEvent(overheadEvents, OverheadAction.SLEW, session, slew.start, slew.durationSec, slew)
        }
        val meanSlewDurations = slews.filter { it.classification.feedsMean }.map { it.durationSec }
        val centerFailures = countFailures(sessions) { isCenterAndRotate(it) }
        val slewClassRows = SlewClass.entries.map { slewClass ->
            SlewClassRow(
                slewClass,
                expectedSeconds(slewClass, currentValues.slewCenterMinutes),
                SampleStats.of(slews.filter { it.classification == slewClass }.map { it.durationSec }),
            )
        }
        val rows = listOf(
            buildRow(
                OverheadKind.SLEW_CENTER_ROTATE, currentValues, Statistic.MEAN, 10, meanSlewDurations.size,
                SampleStats.of(meanSlewDurations), centerFailures, slewShortfallNote(meanSlewDurations.size),
            ),
            buildRow(
                OverheadKind.MERIDIAN_FLIP, currentValues, Statistic.P75, 3, flipDurations.size,
                SampleStats.of(flipDurations), FailureCounts(unmatched = flipTotal - flipMatched), null,
            ),
            ditherRow,
            buildRow(
                OverheadKind.AUTOFOCUS, currentValues, Statistic.MEDIAN, 20, autofocusDurations.size,
                SampleStats.of(autofocusDurations), autofocusFailures, null,
            ),
        )
        state.reached(1.0)
        val startupAutofocus = SampleStats.of(startupAutofocusDurations)
        val processes = parseResult.processes
        // This counts parsed processes that are not active.
        val missingProcessCount = processes.size - active.size
        val logCount = active.sumOf { it.stats.logCount }
        val fullyNumericProcesses = processes.isNotEmpty() && processes.all { proc ->
            proc.logFiles.all { LogFileNames.isStandard(it) }
        }
        val eventCount = active.sumOf { it.stats.eventCount }
        // Events at the same start time are ordered by kind.
        val mergedEvents = overheadEvents.sortedWith(
            compareBy<OverheadEvent> { it.start }.thenBy { it.kind },
        )
        return OverheadRecommendation(
            rows,
            slewClassRows,
            slews,
            startupAutofocus,
            sessionNights,
            missingProcessCount,
            logCount,
            eventCount,
            gapReport,
            autofocusRuns,
            centerReport,
            nightSummaries,
            mergedEvents,
            fullyNumericProcesses,
            dithersTotal,
        )
    }

    fun ditherRow(
        currentValues: OverheadCurrentValues,
        ninaSettles: List<Pair<LocalDate, Double>>,
        dithers: List<Pair<LocalDate, Double>>,
        failures: FailureCounts,
        phd2Settles: List<Pair<LocalDate, Double>>,
    ): OverheadRow {
        val settledNights = ninaSettles.mapTo(HashSet<LocalDate>()) { it.first }
        val phd2Only = phd2Settles.filter { !settledNights.contains(it.first) }
        val phd2Nights = phd2Only.mapTo(HashSet<LocalDate>()) { it.first }
        // Bare dither durations only count on nights without any settle evidence.
        val bareDithers = dithers.filter { !settledNights.contains(it.first) && !phd2Nights.contains(it.first) }
            .map { it.second }
        val samples = ninaSettles.map { it.second } + phd2Only.map { it.second } + bareDithers
        return buildRow(
            OverheadKind.DITHER, currentValues, Statistic.MEDIAN, 20, samples.size, SampleStats.of(samples),
            failures, null,
        ).copy(ditherBasis = DitherBasis(ninaSettles.size, bareDithers.size, phd2Only.size))
    }

    /** Converts seconds to minutes rounded to one decimal. */
    fun toMinutes(seconds: Double): Double = (seconds / 60.0 * 10.0).roundToInt() / 10.0

    /**
     * Same-pointing slews are expected to cost nothing. Moving re-centers use the scheduler's
     * recenter time for the configured minutes, and every other class uses the configured minutes
     * as they are.
     */
    fun expectedSeconds(slewClass: SlewClass, minutes: Double): Double = when (slewClass) {
        SlewClass.MOVING_RECENTER -> ScheduleMath.recenterSeconds((minutes * 60).toLong())
        SlewClass.SAME_POINTING -> 0.0
        else -> minutes * 60.0
    }

    /**
     * Rebuilds a row from raw samples without failure counts. For slews, only classes that feed
     * the mean are kept; the other kinds use every sample.
     */
    fun row(
        kind: OverheadKind,
        currentValues: OverheadCurrentValues,
        samples: List<Pair<Double, SlewClass?>>,
    ): OverheadRow = when (kind) {
        OverheadKind.SLEW_CENTER_ROTATE -> {
            val durations = samples.filter { it.second?.feedsMean == true }.map { it.first }
            buildRow(
                kind, currentValues, Statistic.MEAN, 10, durations.size, SampleStats.of(durations),
                FailureCounts(), slewShortfallNote(durations.size),
            )
        }
        OverheadKind.MERIDIAN_FLIP -> buildRow(
            kind, currentValues, Statistic.P75, 3, samples.size, SampleStats.of(samples.map { it.first }),
            FailureCounts(), null,
        )
        OverheadKind.DITHER -> buildRow(
            kind, currentValues, Statistic.MEDIAN, 20, samples.size, SampleStats.of(samples.map { it.first }),
            FailureCounts(), null,
        )
        OverheadKind.AUTOFOCUS -> buildRow(
            kind, currentValues, Statistic.MEDIAN, 20, samples.size, SampleStats.of(samples.map { it.first }),
            FailureCounts(), null,
        )
    }

    /**
     * For example, 1 gives "1 move to a new target …" and 3 gives "3 moves …". At 10 or more there
     * is no note.
     */
    fun slewShortfallNote(count: Int): String? =
        if (count < 10) {
            plural(count, "move") +
                " to a new target (each night's first included, not a re-centring on the same spot or a comet's re-center), fewer than 10"
        } else {
            null
        }

    private fun plural(count: Int, word: String): String = "$count $word" + (if (count == 1) "" else "s")

    /**
     * These minimums must match the literals passed to buildRow in analyze, ditherRow and row.
     */
    fun minimumSamples(kind: OverheadKind): Int = when (kind) {
        OverheadKind.SLEW_CENTER_ROTATE -> 10
        OverheadKind.MERIDIAN_FLIP -> 3
        OverheadKind.DITHER -> 20
        OverheadKind.AUTOFOCUS -> 20
    }

    private fun buildRow(
        kind: OverheadKind,
        currentValues: OverheadCurrentValues,
        statistic: Statistic,
        minimum: Int,
        count: Int,
        stats: SampleStats,
        failures: FailureCounts,
        note: String?,
    ): OverheadRow {
        // A caller's note replaces the generic shortfall reason. A recommendation is given only
        // when there is no reason and the statistic exists.
        val reason = note ?: if (count < minimum) "$count samples, fewer than $minimum" else null
        val value = when (statistic) {
            Statistic.MEDIAN -> stats.median
            Statistic.P75 -> stats.p75
            Statistic.MEAN -> stats.mean
        }
        val recommended = if (reason == null && value != null) toMinutes(value) else null
        val current = currentValues.current(kind)
        // "no samples" is reported only when no other reason already applies.
        return OverheadRow(
            kind, current, recommended, statistic, minimum, count, stats, failures,
            reason ?: if (value == null) "no samples" else null,
        )
    }

    /**
     * Finished steps match the predicate but add to neither count.
     */
    private fun countFailures(sessions: List<NightLogAnalyzer>, predicate: (NinaSpan) -> Boolean): FailureCounts {
        var failed = 0
        var interrupted = 0
        for (session in sessions) {
            for (step in session.steps) {
                if (predicate(step)) {
                    when (step.status) {
                        StepStatus.FAILED -> failed++
                        StepStatus.INTERRUPTED -> interrupted++
                        StepStatus.FINISHED -> {}
                    }
                }
            }
        }
        return FailureCounts(failed, interrupted)
    }

    private fun measureSlews(
        sessions: List<NightLogAnalyzer>,
        centerReport: CenterReport,
        excluded: Set<String>,
    ): List<Pair<NightLogAnalyzer, MeasuredSlew>> {
        // associateBy keeps the last attempt for a repeated start time, so attempts sharing a
        // start see one record.
        val recordsByStart = centerReport.attempts.associateBy { it.start }
        val attempts = sessions.flatMap { session ->
            session.steps.filter { it.nodeClass == "CenterAndRotate" }.mapNotNull { step ->
                step.pointing?.let { CenterAttempt(session, step, it, session.isRecenter(step)) }
            }
        }.sortedWith(compareBy<CenterAttempt> { it.step.start }.thenBy { it.step.lineNumber })
        val previousByNight = HashMap<LocalDate, CenterAttempt>()
        val measured = ArrayList<Pair<NightLogAnalyzer, MeasuredSlew>>()
        for (attempt in attempts) {
            val night = NightDate.observingNight(attempt.step.start)
            val previous = previousByNight[night]
            // The previous pointing is updated even for re-centred or unfinished attempts, so the
            // next measured slew is compared with the last place the mount actually pointed that
            // night.
            previousByNight[night] = attempt
            if (!attempt.recentered && attempt.step.status == StepStatus.FINISHED) {
                // Duration runs from the step start to where the session says the step ends, in
                // seconds with nanosecond precision.
                var seconds = Duration.between(attempt.step.start, attempt.session.endOf(attempt.step)).toNanos() / 1E9
                var separation: Double? = null
                var rotation: Double? = null
                val target = attempt.step.targetName
                val slewClass: SlewClass
                // The first centering of a night, or the first pointing of a session, is treated
                // as coming from park, whatever the separation.
                if (previous == null) {
                    slewClass = SlewClass.FROM_PARK
                } else if (attempt.session.isFirstPointing(attempt.step.start)) {
                    slewClass = SlewClass.FROM_PARK
                } else if (target != null && excluded.contains(target) && previous.step.targetName == target) {
                    separation = Spherical.angularSeparation(
                        previous.coordinates.ra, previous.coordinates.dec,
                        attempt.coordinates.ra, attempt.coordinates.dec,
                    )
                    rotation = Angles.difference(
                        previous.coordinates.rotation ?: 0.0,
                        attempt.coordinates.rotation ?: 0.0,
                    )
                    // A moving re-center is the same excluded target centred again. Its time comes
                    // from the session's recenter measure against the previous start, not from the
                    // step span.
                    seconds = attempt.session.recenterSeconds(attempt.step, previous.step.start)
                    slewClass = SlewClass.MOVING_RECENTER
                } else {
                    val sep = Spherical.angularSeparation(
                        previous.coordinates.ra, previous.coordinates.dec,
                        attempt.coordinates.ra, attempt.coordinates.dec,
                    )
                    val rot = Angles.difference(
                        previous.coordinates.rotation ?: 0.0,
                        attempt.coordinates.rotation ?: 0.0,
                    )
                    separation = sep
                    rotation = rot
                    val wide = sep >= 10.0
                    val rotated = rot >= 10.0
                    slewClass = when {
                        // Classes are tested in order. A tiny move with a tiny rotation is the
                        // same pointing; otherwise a separation or rotation of 10 or more marks
                        // wide or rotated, and both together wins.
                        sep < 0.05 && rot < 0.5 -> SlewClass.SAME_POINTING
                        wide && rotated -> SlewClass.WIDE_ROTATED
                        wide -> SlewClass.WIDE_SAME_ANGLE
                        rotated -> SlewClass.NEAR_ROTATED
                        else -> SlewClass.NEAR_SAME_ANGLE
                    }
                }
                val record = recordsByStart[attempt.step.start]
                val flags = buildSet {
                    if (record != null && record.rotatorReversals.isNotEmpty()) {
                        add(SlewFlag.ROTATOR_LONG_WAY)
                    }
                    // Two or more failed solve runs in one centering are flagged as a loop.
                    if (record != null && record.failedSolveRuns >= 2) {
                        add(SlewFlag.FAILED_SOLVE_LOOP)
                    }
                }
                measured.add(
                    attempt.session to MeasuredSlew(
                        attempt.step.start,
                        night,
                        slewClass,
                        seconds,
                        separation,
                        rotation,
                        attempt.step.targetName,
                        record?.solveCount ?: 0,
                        record?.rotateCount ?: 0,
                        record?.syncCount ?: 0,
                        flags,
                    ),
                )
            }
        }
        return measured
    }

    private fun addEvent(
        events: ArrayList<OverheadEvent>,
        action: OverheadAction,
        session: NightLogAnalyzer,
        time: LocalDateTime,
        seconds: Double,
        slew: MeasuredSlew? = null,
    ) {
        events.add(
            OverheadEvent(
                action,
                time,
                seconds,
                session.source.processId,
                session.source.ninaVersion,
                session.source.logFiles.firstOrNull(),
                slew,
            ),
        )
    }

    private val excludedNina = setOf("Dither", "SwitchFilter", "StartGuiding", "Send to Pushover")

    private fun isDither(span: NinaSpan): Boolean = span.nodeClass == "Dither"

    private fun isRunAutofocus(span: NinaSpan): Boolean = span.nodeClass == "RunAutofocus"

    private fun isCenterAndRotate(span: NinaSpan): Boolean = span.nodeClass == "CenterAndRotate"

    private class CenterAttempt(
        val session: NightLogAnalyzer,
        val step: NinaSpan,
        val coordinates: NinaPointing,
        val recentered: Boolean,
    )
}
