/*
 * Turns parsed NINA session logs, plus optional PHD2 settle data, into overhead recommendations
 * for slew/center/rotate, meridian flip, dither and autofocus. analyze wraps each active process
 * in a NightLogAnalyzer and builds earliest-start, latest-end and summed-duration maps per
 * observing night from the valid events. It then gathers duration samples for each action and
 * appends each one to a shared MeasuredOverhead list, reporting progress through the FractionRange
 * as it goes. buildRow reduces each sample set to a statistic, enforces a minimum count and
 * converts the result to minutes. ditherRow and measureSlews handle the cases that need a
 * per-night order of evidence or a comparison between consecutive pointings.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.Angles
import com.taldarix.nightfront.astro.Spherical
import com.taldarix.nightfront.scheduler.quarterOf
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
        // The first tenth of progress is split evenly across processes: with 4 active processes it
        // reports 0.0, 0.025, 0.05 and 0.075. When there are no active processes the lambda never
        // runs, so nothing divides by zero.
        val sessions = active.mapIndexed { index, process ->
            state.reached(0.1 * index / active.size)
            NightLogAnalyzer(process)
        }
        state.reached(0.1)
        // Holds the earliest valid event start for each observing night. It later decides whether
        // an autofocus run counts as startup, and it is also passed to NightLogAnalyzer2.
        val nightStart = HashMap<LocalDate, LocalDateTime>()
        for (session in sessions) {
            for (span in session.validEvents) {
                val night = NightDate.observingNight(span.start)
                val existing = nightStart[night]
                if (existing == null || span.start.isBefore(existing)) {
                    nightStart[night] = span.start
                }
            }
        }
        // Ends and durations are keyed by the night of the span's start, so a span that runs past
        // the night boundary still counts toward the night it began in.
        val nightEnd = HashMap<LocalDate, LocalDateTime>()
        val nightDuration = HashMap<LocalDate, Double>()
        for (session in sessions) {
            for (span in session.validEvents) {
                val night = NightDate.observingNight(span.start)
                val existing = nightEnd[night]
                if (existing == null || span.end.isAfter(existing)) {
                    nightEnd[night] = span.end
                }
                // A span adds its exposure seconds when it has an exposure and its wall duration
                // otherwise. For example, a 300 s exposure plus a 45 s non-exposure span gives the
                // night 345.
                nightDuration.merge(night, span.exposure?.exposureSec ?: span.durationSeconds, Double::plus)
            }
        }
        // Sorted ascending, and it contains only nights that have at least one valid event.
        val sessionNights = nightStart.keys.sorted()

        val allEvents = sessions.flatMap { it.getSegments() }
        // Segments flagged crossesNight become the flip samples below, and the dither filter
        // excludes them.
        val flips = allEvents.filter { it.crossesNight }
        state.reached(0.2)
        val overheadEvents = ArrayList<MeasuredOverhead>()
        // A dither gap contains a Dither step and nothing but dither-related steps.
        val dithers = allEvents.filter {
            !it.crossesNight && it.triggers.any { t -> t.nodeClass == "Dither" } &&
                it.triggers.all { t -> excludedNina.contains(t.nodeClass) }
        }
        for (ev in dithers) {
            addEvent(overheadEvents, OverheadAction.DITHER, ev.sequence, ev.start, ev.durationSeconds)
        }
        val ninaSettles = sessions.flatMap { session ->
            session.source.points.filterIsInstance<NinaDitherSettled>().map { session to it }
        }
        // Only successful NINA settles become DITHER_SETTLE events. The paired session supplies
        // the source id, NINA version and file for the event.
        for ((session, ds) in ninaSettles.filter { it.second.success }) {
            addEvent(overheadEvents, OverheadAction.DITHER_SETTLE, session, ds.at, ds.settleSec)
        }
        // Failed NINA settles, sorted by time, feed both the settle report and the failed count.
        val ninaFailedSettles = ninaSettles.filter { !it.second.success }.map { (_, ds) ->
            FailedDitherSettle(ds.at, ds.settleSec)
        }.sortedWith(compareBy { it.at })
        val phd2Settles = Phd2SettleExtractor.extract(plan)
        // PHD2 successes are kept only for nights with no successful NINA settle. PHD2 failures
        // are kept only for nights with no NINA settle of either outcome, so the same dither is
        // not counted from both logs.
        val settleCoveredNights = ninaSettles.filter { it.second.success }
            .mapTo(HashSet<LocalDate>()) { NightDate.observingNight(it.second.at) }
        val settleAnyNights = ninaSettles.mapTo(HashSet<LocalDate>()) { NightDate.observingNight(it.second.at) }
        val phd2Unsettled = phd2Settles.filter { it.success && !settleCoveredNights.contains(it.observingNight) }
        val phd2Failed = phd2Settles.filter { !it.success && !settleAnyNights.contains(it.observingNight) }
            .map { FailedDitherSettle(it.at, it.settleSec) }
        val enhancedSettleTimes = ninaSettles.filter { it.second.success }.map { it.second.settleSec }
        val dithersTotal = DitherSettleReport(
            enhancedSettleTimes,
            ninaFailedSettles,
            phd2Unsettled.map { it.settleSec },
            phd2Failed,
        )
        val ditherFailures = countFailures(sessions) { isDither(it) }
        // The failed count combines Dither span outcomes with failed settles from both NINA and
        // PHD2.
        val ditherCounts = ditherFailures.copy(
            failed = ditherFailures.failed + ninaFailedSettles.size + phd2Failed.size,
        )
        // All PHD2 successes are passed here. ditherRow applies its own per-night precedence and
        // drops those on nights that already have NINA settles.
        val ditherRow = ditherRow(
            currentValues,
            ninaSettles.filter { it.second.success }.map { NightDate.observingNight(it.second.at) to it.second.settleSec },
            dithers.map { NightDate.observingNight(it.start) to it.durationSeconds },
            ditherCounts,
            phd2Settles.filter { it.success }.map { it.observingNight to it.settleSec },
        )
        // Flip time excludes the dithers and autofocus runs that happened inside the flip.
        val flipDurations = flips.map { flip ->
            val duration = flip.durationSeconds - flip.triggers
                .filter { it.nodeClass == "Dither" || it.nodeClass == "RunAutofocus" }
                .sumOf { it.durationSeconds }
            addEvent(overheadEvents, OverheadAction.FLIP, flip.sequence, flip.start, duration)
            duration
        }
        // A spaced record is matched when a flip from the same session object (compared by
        // identity) contains its timestamp. Records with no match are reported as unmeasured
        // failures on the flip row.
        val flipTotal = sessions.sumOf { it.getSpacedRecords().size }
        val flipMatched = sessions.sumOf { session ->
            session.getSpacedRecords().count { record ->
                flips.any { it.sequence === session && it.isWithin(record.timestamp, record.sequence) }
            }
        }
        // Only FINISHED RunAutofocus steps are counted. A run that starts before the night's first
        // valid event goes to the separate startup list and is left out of the autofocus row. A
        // run whose night has no valid event is skipped.
        val autofocusDurations = ArrayList<Double>()
        val startupAutofocusDurations = ArrayList<Double>()
        for (session in sessions) {
            for (step in session.unlinkedItems) {
                if (step.nodeClass == "RunAutofocus" && step.outcome == SpanOutcome.FINISHED) {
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
        // The progress checkpoints must rise in order. NameMatcher receives a rescaled range, so
        // its own 0 to 1 progress maps onto 0.5 to 0.8.
        state.reached(0.3)
        val centerReport = Comparison.summarizeNights(sessions, sessionNights)
        state.reached(0.4)
        val autofocusRuns = NightLogAnalyzer2.analyze(sessions, nightStart, nightEnd, nightDuration, switches)
        state.reached(0.5)
        val gapReport = NameMatcher.summarize(
            sessions, allEvents, sessionNights, autofocusRuns.runs, state.rescale(0.5, 0.8),
        )
        val nightSummaries = NightFrontAnalysis.findings(sessions, sessionNights, centerReport, autofocusRuns)
        state.reached(0.9)
        // Slews are measured after centerReport exists because each sample looks up its centring
        // record by start time.
        val measured = measureSlews(sessions, centerReport, excluded)
        val slews = measured.map { it.second }
        for ((session, slew) in measured) {
            addEvent(overheadEvents, OverheadAction.SLEW, session, slew.start, slew.totalSec, slew)
        }
        // The slew row mean uses only samples whose cell has feedsMean set. Each per-cell row
        // summarizes every sample in that cell against the expected seconds derived from the
        // current setting.
        val meanSlewDurations = slews.filter { it.cell.feedsMean }.map { it.totalSec }
        val centerFailures = countFailures(sessions) { isCenterAndRotate(it) }
        val slewClassRows = SlewCell.entries.map { slewClass ->
            SlewCellRow(
                slewClass,
                expectedSeconds(slewClass, currentValues.slewCenterRotateMinutes),
                OverheadSampleStats.summarize(slews.filter { it.cell == slewClass }.map { it.totalSec }),
            )
        }
        // The row order is fixed: slew, flip, dither, autofocus. The statistic and minimum for
        // each are mean and 10, 75th percentile and 3, median and 20, and median and 20, matching
        // minimumSamples.
        val rows = listOf(
            buildRow(
                OverheadKind.SLEW_CENTER_ROTATE, currentValues, SampleStatistic.MEAN, 10, meanSlewDurations.size,
                OverheadSampleStats.summarize(meanSlewDurations), centerFailures, slewShortfallNote(meanSlewDurations.size),
            ),
            buildRow(
                OverheadKind.MERIDIAN_FLIP, currentValues, SampleStatistic.P75, 3, flipDurations.size,
                OverheadSampleStats.summarize(flipDurations), OverheadFailures(unmeasured = flipTotal - flipMatched), null,
            ),
            ditherRow,
            buildRow(
                OverheadKind.AUTOFOCUS, currentValues, SampleStatistic.MEDIAN, 20, autofocusDurations.size,
                OverheadSampleStats.summarize(autofocusDurations), autofocusFailures, null,
            ),
        )
        state.reached(1.0)
        val startupAutofocus = OverheadSampleStats.summarize(startupAutofocusDurations)
        val processes = parseResult.processes
        // Counts parsed processes that are not in the active list.
        val missingProcessCount = processes.size - active.size
        val logCount = active.sumOf { it.stats.unclosedTotal }
        // False when there are no processes. Otherwise true only if normalizeLogName returns
        // non-null for every file of every process.
        val fullyNumericProcesses = processes.isNotEmpty() && processes.all { proc ->
            proc.files.all { LogFileNames.normalizeLogName(it) != null }
        }
        val eventCount = active.sumOf { it.stats.negativeDurations }
        // Events are ordered by start time, and ties are broken by kind.
        val mergedEvents = overheadEvents.sortedWith(
            compareBy<MeasuredOverhead> { it.start }.thenBy { it.kind },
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

    /**
     * Evidence for each night follows a precedence: NINA settles first, then PHD2 settles, then
     * bare dither gaps. Example: night A has 5 NINA settles, 8 PHD2 settles and 6 gaps, so it
     * contributes 5 samples. Night B has 3 PHD2 settles and 4 gaps, so it contributes 3. Night C
     * has only 7 gaps, so it contributes 7. The total of 15 is below 20, so no recommendation is
     * made, and DitherBasis records (5, 7, 3).
     */
    fun ditherRow(
        currentValues: OverheadCurrentValues,
        ninaSettles: List<Pair<LocalDate, Double>>,
        dithers: List<Pair<LocalDate, Double>>,
        failures: OverheadFailures,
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
            OverheadKind.DITHER, currentValues, SampleStatistic.MEDIAN, 20, samples.size, OverheadSampleStats.summarize(samples),
            failures, null,
        ).copy(ditherBasis = DitherBasis(ninaSettles.size, bareDithers.size, phd2Only.size))
    }

    /** Converts seconds to minutes rounded to one decimal. */
    fun toMinutes(seconds: Double): Double = (seconds / 60.0 * 10.0).roundToInt() / 10.0

    /**
     * Derives the expected seconds for each slew cell from the configured minutes. For example,
     * 2.5 minutes expects 150 s for the wide and near cells and 0 for SAME_POINTING.
     */
    fun expectedSeconds(slewClass: SlewCell, minutes: Double): Double = when (slewClass) {
        // toLong truncates before quarterOf is applied: 2.51 minutes becomes 150.6 s and then 150.
        SlewCell.MOVING_RECENTER -> (minutes * 60).toLong().quarterOf().toDouble()
        SlewCell.SAME_POINTING -> 0.0
        else -> minutes * 60.0
    }

    /**
     * Builds a row from samples supplied by the caller, using the same statistics and minimums as
     * analyze but with empty failure counts. The slew row uses only samples whose cell has
     * feedsMean set, and a null cell is excluded. Other kinds ignore the cell.
     */
    fun row(
        kind: OverheadKind,
        currentValues: OverheadCurrentValues,
        samples: List<Pair<Double, SlewCell?>>,
    ): OverheadRow = when (kind) {
        OverheadKind.SLEW_CENTER_ROTATE -> {
            val durations = samples.filter { it.second?.feedsMean == true }.map { it.first }
            buildRow(
                kind, currentValues, SampleStatistic.MEAN, 10, durations.size, OverheadSampleStats.summarize(durations),
                OverheadFailures(), slewShortfallNote(durations.size),
            )
        }
        OverheadKind.MERIDIAN_FLIP -> buildRow(
            kind, currentValues, SampleStatistic.P75, 3, samples.size, OverheadSampleStats.summarize(samples.map { it.first }),
            OverheadFailures(), null,
        )
        OverheadKind.DITHER -> buildRow(
            kind, currentValues, SampleStatistic.MEDIAN, 20, samples.size, OverheadSampleStats.summarize(samples.map { it.first }),
            OverheadFailures(), null,
        )
        OverheadKind.AUTOFOCUS -> buildRow(
            kind, currentValues, SampleStatistic.MEDIAN, 20, samples.size, OverheadSampleStats.summarize(samples.map { it.first }),
            OverheadFailures(), null,
        )
    }

    /**
     * The returned note replaces the generic shortfall reason in buildRow, so the slew row gets no
     * recommendation below 10 samples. A count of 1 yields "1 move …" and a count of 3 yields "3
     * moves …".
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
     * These values repeat the minimums written into analyze and row, so a change must be made in
     * all three places.
     */
    fun minimumSamples(kind: OverheadKind): Int = when (kind) {
        OverheadKind.SLEW_CENTER_ROTATE -> 10
        OverheadKind.MERIDIAN_FLIP -> 3
        OverheadKind.DITHER -> 20
        OverheadKind.AUTOFOCUS -> 20
    }

    /**
     * A supplied note takes precedence; otherwise a count below the minimum sets the reason. A
     * recommendation is made only when there is no reason and the statistic exists. Example: 25
     * dither samples with a 95 s median give 15.83 tenths, rounded to 16, which is 1.6 minutes. 12
     * samples give "12 samples, fewer than 20" and no recommendation. "no samples" appears only
     * when the count meets the minimum but the statistic is null.
     */
    private fun buildRow(
        kind: OverheadKind,
        currentValues: OverheadCurrentValues,
        statistic: SampleStatistic,
        minimum: Int,
        count: Int,
        stats: OverheadSampleStats,
        failures: OverheadFailures,
        note: String?,
    ): OverheadRow {
        val reason = note ?: if (count < minimum) "$count samples, fewer than $minimum" else null
        val value = when (statistic) {
            SampleStatistic.MEDIAN -> stats.medianSec
            SampleStatistic.P75 -> stats.p75Sec
            SampleStatistic.MEAN -> stats.meanSec
        }
        val recommended = if (reason == null && value != null) toMinutes(value) else null
        val current = currentValues.minutesFor(kind)
        return OverheadRow(
            kind, current, recommended, statistic, minimum, count, stats, failures,
            reason ?: if (value == null) "no samples" else null,
        )
    }

    /**
     * Counts outcomes only among unlinkedItems. FINISHED steps are ignored, so the result holds
     * failed and interrupted counts only.
     */
    private fun countFailures(sessions: List<NightLogAnalyzer>, predicate: (NinaSpan) -> Boolean): OverheadFailures {
        var failed = 0
        var interrupted = 0
        for (session in sessions) {
            for (step in session.unlinkedItems) {
                if (predicate(step)) {
                    when (step.outcome) {
                        SpanOutcome.FAILED -> failed++
                        SpanOutcome.INTERRUPTED -> interrupted++
                        SpanOutcome.FINISHED -> {}
                    }
                }
            }
        }
        return OverheadFailures(failed, interrupted)
    }

    /**
     * Collects CenterAndRotate steps that have a pointing, sorts them chronologically with seq
     * breaking ties, and walks them while keeping the last attempt seen for each observing night.
     * Only FINISHED attempts with recentered false produce samples. Each sample is classified
     * against the previous attempt on the same night.
     */
    private fun measureSlews(
        sessions: List<NightLogAnalyzer>,
        centerReport: CentringReport,
        excluded: Set<String>,
    ): List<Pair<NightLogAnalyzer, SlewSample>> {
        val recordsByStart = centerReport.centrings.associateBy { it.start }
        val attempts = sessions.flatMap { session ->
            session.unlinkedItems.filter { it.nodeClass == "CenterAndRotate" }.mapNotNull { step ->
                step.pointing?.let { CenterAttempt(session, step, it, session.isWithinSafeWindow(step)) }
            }
        }.sortedWith(compareBy<CenterAttempt> { it.step.start }.thenBy { it.step.seq })
        val previousByNight = HashMap<LocalDate, CenterAttempt>()
        val measured = ArrayList<Pair<NightLogAnalyzer, SlewSample>>()
        for (attempt in attempts) {
            val night = NightDate.observingNight(attempt.step.start)
            val previous = previousByNight[night]
            // The reference is updated before the outcome check, so a failed or skipped attempt
            // still becomes the comparison point for the next one.
            previousByNight[night] = attempt
            // recentered holds isWithinSafeWindow for the step, and attempts where it is true
            // produce no sample.
            if (!attempt.recentered && attempt.step.outcome == SpanOutcome.FINISHED) {
                // The default duration runs from the step start to findGuideStart, converted from
                // nanoseconds to seconds.
                var seconds = Duration.between(attempt.step.start, attempt.session.findGuideStart(attempt.step)).toNanos() / 1E9
                var separation: Double? = null
                var rotation: Double? = null
                val target = attempt.step.enclosingTarget
                val slewClass: SlewCell
                // The first attempt of a night, or one made while parked, is classed FROM_PARK and
                // records no separation or rotation.
                if (previous == null) {
                    slewClass = SlewCell.FROM_PARK
                } else if (attempt.session.isParked(attempt.step.start)) {
                    slewClass = SlewCell.FROM_PARK
                } else if (target != null && excluded.contains(target) && previous.step.enclosingTarget == target) {
                    separation = Spherical.angularSeparation(
                        previous.coordinates.raDeg, previous.coordinates.decDeg,
                        attempt.coordinates.raDeg, attempt.coordinates.decDeg,
                    )
                    rotation = Angles.difference(
                        previous.coordinates.positionAngleDeg ?: 0.0,
                        attempt.coordinates.positionAngleDeg ?: 0.0,
                    )
                    seconds = attempt.session.calcExposureSeconds(attempt.step, previous.step.start)
                    slewClass = SlewCell.MOVING_RECENTER
                } else {
                    val sep = Spherical.angularSeparation(
                        previous.coordinates.raDeg, previous.coordinates.decDeg,
                        attempt.coordinates.raDeg, attempt.coordinates.decDeg,
                    )
                    val rot = Angles.difference(
                        previous.coordinates.positionAngleDeg ?: 0.0,
                        attempt.coordinates.positionAngleDeg ?: 0.0,
                    )
                    separation = sep
                    rotation = rot
                    val wide = sep >= 10.0
                    val rotated = rot >= 10.0
                    // SAME_POINTING requires both limits to hold. Examples: 0.03° apart with 0.2°
                    // of rotation is SAME_POINTING; 12° with 3° is WIDE_SAME_ANGLE; 4° with 15° is
                    // NEAR_ROTATED.
                    slewClass = when {
                        sep < 0.05 && rot < 0.5 -> SlewCell.SAME_POINTING
                        wide && rotated -> SlewCell.WIDE_ROTATED
                        wide -> SlewCell.WIDE_SAME_ANGLE
                        rotated -> SlewCell.NEAR_ROTATED
                        else -> SlewCell.NEAR_SAME_ANGLE
                    }
                }
                // The record is matched by exact start time. With no record, the slew, rotation
                // and solve counts are 0 and no flags are set.
                val record = recordsByStart[attempt.step.start]
                val flags = buildSet {
                    // A rotator move that Comparison.isMeridianFlip accepts sets ROTATOR_LONG_WAY,
                    // and two or more failed solves set FAILED_SOLVE_LOOP.
                    if (record != null && record.rounds.any { round -> round.rotatorMoves.any { Comparison.isMeridianFlip(it) } }) {
                        add(ReductionRule.ROTATOR_LONG_WAY)
                    }
                    if (record != null && record.failedSolves >= 2) {
                        add(ReductionRule.FAILED_SOLVE_LOOP)
                    }
                }
                measured.add(
                    attempt.session to SlewSample(
                        attempt.step.start,
                        night,
                        slewClass,
                        seconds,
                        separation,
                        rotation,
                        attempt.step.enclosingTarget,
                        record?.slews ?: 0,
                        record?.rotations ?: 0,
                        record?.solves ?: 0,
                        flags,
                    ),
                )
            }
        }
        return measured
    }

    /**
     * Tags each event with the session's source id, NINA version and first file, which is null
     * when the source lists no files.
     */
    private fun addEvent(
        events: ArrayList<MeasuredOverhead>,
        action: OverheadAction,
        session: NightLogAnalyzer,
        time: LocalDateTime,
        seconds: Double,
        slew: SlewSample? = null,
    ) {
        events.add(
            MeasuredOverhead(
                action,
                time,
                seconds,
                session.source.id,
                session.source.ninaVersion,
                session.source.files.firstOrNull(),
                slew,
            ),
        )
    }

    /**
     * Used only by the dither filter in analyze. Every trigger in a dither gap must belong to this
     * set.
     */
    private val excludedNina = setOf("Dither", "SwitchFilter", "StartGuiding", "Send to Pushover")

    private fun isDither(span: NinaSpan): Boolean = span.nodeClass == "Dither"

    private fun isRunAutofocus(span: NinaSpan): Boolean = span.nodeClass == "RunAutofocus"

    private fun isCenterAndRotate(span: NinaSpan): Boolean = span.nodeClass == "CenterAndRotate"

    /**
     * Pairs a center step with its session and pointing so that consecutive attempts can be
     * compared across sessions.
     */
    private class CenterAttempt(
        val session: NightLogAnalyzer,
        val step: NinaSpan,
        val coordinates: NinaPointing,
        val recentered: Boolean,
    )
}
