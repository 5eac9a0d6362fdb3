package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.TreeSet

/**
 * Assembles each night's [NightTimeline] from the NINA logs, the PHD2 log and the conditions files:
 * classifies the NINA items into activity segments, clips planned windows, clusters star losses and
 * groups conditions readings into stretches on the localized night axis.
 */
object NightPlanBuilder {

    /** Readings closer than this join one stretch; a stretch also extends to an unsafe interval this close. */
    private val MERGE_WINDOW = Duration.ofMinutes(15)

    /**
     * Classify a NINA instruction item by its [NinaSpan.nodeClass]:
     *  - a light exposure → [ActivityType.LIGHT], or [ActivityType.INTERRUPTED_LIGHT] if not completed;
     *  - centering / slews / autofocus / dither / meridian flip → their own buckets;
     *  - `WaitFor…` / `WaitUntil…` / `OnceSafe…` → [ActivityType.WAITING];
     *  - anything else → [ActivityType.OTHER].
     */
    fun classifyInstruction(l: NinaSpan): ActivityType = when {
        // The exposure check comes first, so a light exposure is LIGHT or INTERRUPTED_LIGHT
        // whatever its node class; the later checks apply only to non-light items, and the first
        // match wins.
        l.exposure?.isLight == true ->
            if (l.isCompletedItem()) ActivityType.LIGHT else ActivityType.INTERRUPTED_LIGHT
        l.nodeClass in CENTERING_NAMES -> ActivityType.CENTERING
        l.nodeClass in SLEW_NAMES -> ActivityType.SLEW
        l.nodeClass in AUTOFOCUS_NAMES -> ActivityType.AUTOFOCUS
        l.nodeClass == "Dither" -> ActivityType.DITHER
        NightLogAnalyzer.pattern.containsMatchIn(l.nodeClass) -> ActivityType.FLIP
        WAIT_PATTERN.containsMatchIn(l.nodeClass) -> ActivityType.WAITING
        else -> ActivityType.OTHER
    }

    /**
     * Build one [NightTimeline] per night in [nights] that has a log and a darkness window. Each night is
     * localized through its own [NightClock]; [analysis] is advanced as the nights are processed. Nights
     * whose localized window is empty are skipped.
     */
    @Suppress("LongParameterList")
    fun buildDayPlans(restorePlanner: NinaLogParseResult,
                      nights: List<NightScorecard>,
                      conditions: Map<LocalDate, NightConditions>,
                      time: LocalDateTime?,
                      analysis: FractionRange,
                      phd2Log: Phd2Log?,
                      zones: NightZoneResolver?,
                      slots: Int): Map<LocalDate, NightTimeline> {
        // Simulator sessions are left out.
        val processes = restorePlanner.processes.filterNot { CalibrationMode.SIMULATOR in it.tags }
        val analyzers = processes.map(::NightLogAnalyzer)
        val phd2Settles = Phd2SettleExtractor.extract(phd2Log)
        val out = LinkedHashMap<LocalDate, NightTimeline>()
        val datedNights = nights.filter { scorecard ->
            scorecard.coverage != NightOutcome.NO_LOG && scorecard.darkness != null
        }
        for ((index, night) in datedNights.withIndex()) {
            // Progress is reported before each night, so four nights report 0, 0.25, 0.5 and 0.75,
            // never 1. With no nights the loop never runs, so there is no division by zero.
            analysis.reached(index.toDouble() / datedNights.size)
            // Non-null because the filter above keeps only nights that have a darkness window.
            val offAxisDarkness = night.darkness!!
            val clock = NightClock.create(night.night, offAxisDarkness, zones, analyzers.map(NightLogAnalyzer::source))
            val onAxisDarkness = clock.localizeDarkness(offAxisDarkness)
            val onAxisTime = if (time != null) clock.localizeTime(time) else null
            // A night still in progress ends at the current time rather than at dawn.
            val onAxisMorning = if (onAxisTime != null && onAxisTime.isBefore(onAxisDarkness.dawn)) {
                onAxisTime
            } else {
                onAxisDarkness.dawn
            }
            // For example, a current time before dusk leaves no window, and the night is left out
            // of the result.
            if (!onAxisMorning.isAfter(onAxisDarkness.dusk)) continue // degenerate localized window: skip
            val nightConditions = conditions[night.night]
            val sessions = phd2Log?.sessionsOn(night.night).orEmpty()
            out[night.night] = buildDayPlan(night, analyzers, onAxisDarkness, onAxisMorning,
                nightConditions, sessions, phd2Settles, clock, slots)
        }
        return out
    }

    /**
     * Assemble one night on the localized axis from [darkness]'s dusk to [onAxisDawn]. Log events are
     * localized through [bucketClock] unless it uses a fixed offset.
     */
    @Suppress("LongParameterList")
    fun buildDayPlan(scorecard: NightScorecard,
                     analyzers: List<NightLogAnalyzer>,
                     darkness: NightDarkness,
                     onAxisDawn: LocalDateTime,
                     nightConditions: NightConditions?,
                     sessions: List<Phd2Session>,
                     settles: List<Phd2DitherSettle>,
                     bucketClock: NightClock,
                     slots: Int): NightTimeline {
        val night = scorecard.night
        val onAxisDusk = darkness.dusk
        val classifiedWindows = ArrayList<NinaSpan>()
        if (bucketClock.isFixedOffset) {
            // Items overlapping the night as logged.
            for (a in analyzers) {
                for (l in a.unlinkedItems) {
                    // The overlap test is strict, so an item that only touches dusk or dawn is
                    // left out.
                    if (l.end.isAfter(onAxisDusk) && l.start.isBefore(onAxisDawn)) classifiedWindows.add(l)
                }
            }
        } else {
            // Candidates within three hours of the night are localized first, then kept if they overlap it.
            for (a in analyzers) {
                // The three-hour margin is applied on the raw times, so an item further out is
                // never localized, even if localization would move it into the night.
                val serviceCandidates = a.unlinkedItems.filter {
                    it.end.isAfter(onAxisDusk.minusHours(3)) && it.start.isBefore(onAxisDawn.plusHours(3))
                }
                for (s in serviceCandidates.map { bucketClock.adjustInterval(a.source, it) }) {
                    if (s.end.isAfter(onAxisDusk) && s.start.isBefore(onAxisDawn)) classifiedWindows.add(s)
                }
            }
        }
        val nightRecords = bucketClock.recordsForNight(analyzers, night)

        val points = bucketClock.collectEventTimes(analyzers)
        val failedLightRanges = ArrayList<Pair<LocalDateTime, LocalDateTime>>()
        for ((from, to) in WindowCalculator.toIntervals(nightRecords, points)) {
            val clippedFrom = maxOf(from, onAxisDusk)
            val clippedTo = minOf(to, onAxisDawn)
            if (clippedFrom.isBefore(clippedTo)) failedLightRanges.add(clippedFrom to clippedTo)
        }

        // Interval boundaries: the night edges, each item's clamped start, end and exposure end, and the
        // failed-light ranges.
        val boundaries = TreeSet<LocalDateTime>()
        boundaries.add(onAxisDusk)
        boundaries.add(onAxisDawn)
        for (l in classifiedWindows) {
            boundaries.add(clampTime(onAxisDusk, onAxisDawn, l.start))
            boundaries.add(clampTime(onAxisDusk, onAxisDawn, l.end))
            lightFrameEndTime(l)?.let { shutterClose ->
                boundaries.add(clampTime(onAxisDusk, onAxisDawn, shutterClose))
            }
        }
        for ((from, to) in failedLightRanges) {
            boundaries.add(from)
            boundaries.add(to)
        }
        val bounds = boundaries.toList()
        val assignment = NightSummarizer.assignItemsToIntervals(classifiedWindows, bounds)
        val segments = ArrayList<ActivitySegment>()
        var exposedSeconds = 0.0
        var guideClippedSeconds = 0.0
        var failedIntervalIndex = 0
        for (i in assignment.indices) {
            val from = bounds[i]
            val to = bounds[i + 1]
            // The pointer only moves forward, so this relies on the failed-light ranges coming in
            // ascending order. Their ends are boundaries, so each interval lies wholly inside or
            // wholly outside a range.
            while (failedIntervalIndex < failedLightRanges.size &&
                !failedLightRanges[failedIntervalIndex].second.isAfter(from)
            ) failedIntervalIndex++
            val failedExposure = failedIntervalIndex < failedLightRanges.size &&
                !failedLightRanges[failedIntervalIndex].first.isAfter(from) &&
                !failedLightRanges[failedIntervalIndex].second.isBefore(to)
            val classified = assignment[i]?.let { classifyInstruction(it) } ?: ActivityType.UNATTRIBUTED
            // A failed-light range overrides every class except LIGHT, including UNATTRIBUTED.
            val activity = if (failedExposure && classified != ActivityType.LIGHT) ActivityType.UNSAFE else classified
            if (activity == ActivityType.LIGHT) {
                // Light time up to the end of the exposure counts as exposed, the rest as clipped.
                val activeEnd = lightFrameEndTime(assignment[i]!!)
                val seconds = secondsBetween(from, to)
                // The shutter close is itself a boundary, so an interval lies wholly before it or
                // wholly after it. For example, an item from 21:00 to 21:05 with a 180 s exposure
                // gives 180 s exposed (21:00–21:03) and 120 s clipped (21:03–21:05).
                if (activeEnd != null && !to.isAfter(activeEnd)) exposedSeconds += seconds else guideClippedSeconds += seconds
            }
            // UNSAFE and UNATTRIBUTED carry no target, so their intervals merge across items.
            val targetName = assignment[i]?.enclosingTarget?.takeIf {
                activity != ActivityType.UNSAFE && activity != ActivityType.UNATTRIBUTED
            }
            // Only OTHER keeps its node class, so the other kinds merge regardless of which
            // instruction produced them.
            val stepName = assignment[i]?.nodeClass?.takeIf { activity == ActivityType.OTHER }
            val previous = segments.lastOrNull()
            if (previous != null && previous.activity == activity && previous.target == targetName &&
                previous.step == stepName && previous.end == from
            ) {
                segments[segments.size - 1] = previous.copy(end = to)
            } else {
                segments.add(ActivitySegment(activity, from, to, targetName, stepName))
            }
        }
        val minutesByKind = LinkedHashMap<ActivityType, Double>()
        for (kind in ActivityType.entries) {
            val total = segments.filter { it.activity == kind }.sumOf { it.duration }
            if (total > 0) minutesByKind[kind] = total
        }
        // Planned windows, localized and clipped to the night.
        val windowStart = scorecard.darkness?.dusk ?: onAxisDusk
        val planWindows = PlanHoursCalculator.buildIntervals(scorecard.stitched.plans, windowStart,
            scorecard.stitched.unreadable)?.mapNotNull { window ->
                val displayStart = maxOf(bucketClock.localizeTime(window.start), onAxisDusk)
                // The end is clipped to the real dawn, not to the current time, so planned windows
                // may run past the clipped activity axis.
                val displayEnd = minOf(bucketClock.localizeTime(window.end), darkness.dawn)
                if (displayStart.isBefore(displayEnd)) window.copy(start = displayStart, end = displayEnd) else null
            }
        // The status is null whenever windows were built, even if none survives clipping. It is
        // NO_PLAN when nothing was stitched, and UNREADABLE when stitched data gave no intervals.
        val planStatus = when {
            planWindows != null -> null
            scorecard.stitched.plans.isEmpty() && scorecard.stitched.unreadable == 0 -> PlanStatus.NO_PLAN
            else -> PlanStatus.UNREADABLE
        }

        // Star-loss clusters on the localized axis, clipped to the night.
        val guideLossTimes = ArrayList<NinaPhd2Event>()
        for (a in analyzers) {
            guideLossTimes.addAll(
                a.source.events.filterIsInstance<NinaPhd2Event>()
                    .filter { NightDate.observingNight(it.timestamp) == night }
                    .map { event ->
                        if (bucketClock.isFixedOffset) event else event.copy(
                            timestamp = bucketClock.localizeWithThreshold(a.source, event.seq, event.timestamp),
                        )
                    },
            )
        }
        // Null means the night had no NINA guiding events at all. Events without any star loss
        // give an empty list instead, which matters for laserOff below.
        val starEvents = if (guideLossTimes.isEmpty()) {
            null
        } else {
            clusterTimestamps(
                guideLossTimes.asSequence()
                    .filter { it.isStarLost }
                    .map(NinaPhd2Event::timestamp)
                    .toList(),
                onAxisDusk,
                onAxisDawn,
            )
        }
        // Merge in the PHD2 star-loss spans; NINA clusters overlapping a PHD2 session are dropped.
        val expandedEvents = mergeGuideOutageSpans(
            starEvents,
            sessions,
            onAxisDusk,
            onAxisDawn,
            { session, time -> bucketClock.localizeFromAnchor(ClockAnchor(session.begin), time) },
        )

        // Whether any PHD2 session overlaps the night.
        val phd2Overlap = sessions.any {
            bucketClock.localizeFromAnchor(ClockAnchor(it.begin), it.begin).isBefore(onAxisDawn) &&
                bucketClock.localizeFromAnchor(ClockAnchor(it.begin), it.lastTime).isAfter(onAxisDusk)
        }

        // Failed dither settles: NINA's if the night has any, else PHD2's.
        val ninaSettleEvents = ArrayList<NinaDitherSettled>()
        for (a in analyzers) {
            ninaSettleEvents.addAll(
                a.source.events.filterIsInstance<NinaDitherSettled>()
                    .filter { NightDate.observingNight(it.at) == night }
                    .map { settled ->
                        if (bucketClock.isFixedOffset) settled else settled.copy(
                            at = bucketClock.localizeWithThreshold(a.source, settled.seq, settled.at),
                        )
                    },
            )
        }
        val localizedSettles = settles.filter { it.observingNight == night }.map { dither ->
            if (bucketClock.isFixedOffset) dither else dither.copy(at = bucketClock.localizeTime(dither.at))
        }
        val failedDithers = collectGuideEvents(ninaSettleEvents, localizedSettles, onAxisDusk, onAxisDawn)

        // Null when there is no conditions data or it has no files; the stretches are then null
        // too.
        val samples = nightConditions?.takeIf { it.hasFiles }?.samples?.map { s ->
            if (bucketClock.isFixedOffset) {
                s
            } else {
                // Prefer the sample's UTC instant when it has one.
                val absolute = s.utc
                // The local time is also used when the instant cannot be converted.
                val at = (if (absolute != null) bucketClock.fromInstant(absolute) else null)
                    ?: bucketClock.localizeTime(s.at)
                s.copy(at = at)
            }
        }
        val stretches = samples?.let { readingsStretches(unsafeIntervals(segments), it, onAxisDusk, onAxisDawn) }

        // This holds only when PHD2 has sessions that night, none of them overlaps the night, and
        // NINA logged no guiding events for it.
        val laserOff = sessions.isNotEmpty() && !phd2Overlap && starEvents == null

        return NightTimeline(
            night = night,
            dusk = onAxisDusk,
            dawn = darkness.dawn,
            end = onAxisDawn,
            segments = segments,
            totals = minutesByKind,
            lightExposureSec = exposedSeconds,
            lightDownloadSec = guideClippedSeconds,
            monitorLogged = nightRecords.isNotEmpty(),
            planWindows = planWindows,
            planMissing = planStatus,
            guideLost = expandedEvents,
            readings = stretches,
            unsafeIntervals = failedLightRanges,
            conditions = nightConditions,
            failedSettles = failedDithers,
            phd2LogCovers = phd2Overlap,
            offset = bucketClock.offset,
            clockChange = bucketClock.transitionOffsets,
            phd2LogOutsideDarkness = laserOff,
            conditionsUnnamedUnreadable = slots,
        )
    }

    private fun clampTime(lo: LocalDateTime, hi: LocalDateTime, t: LocalDateTime): LocalDateTime =
        if (t.isBefore(lo)) lo else if (t.isAfter(hi)) hi else t

    /**
     * End of the exposure of a completed light item: its start plus the exposure length, but no later
     * than the item's end. Null for other items.
     */
    private fun lightFrameEndTime(l: NinaSpan): LocalDateTime? {
        if (!l.isCompletedItem()) return null
        val exposureSec = l.exposure?.exposureSec ?: return null
        // The exposure is applied in nanoseconds, so fractional seconds count. For example, 120.5
        // s gives start + 120.5 s, capped at the item's end.
        return minOf(l.start.plusNanos((exposureSec * 1e9).toLong()), l.end)
    }

    /** One PHD2 star-loss episode as a span; an unrecovered one ends at the later of the session's end
     *  and its last drop. */
    fun toGuidingSpan(p: Phd2StarLoss, m: Phd2Session): GuideStarLost {
        // Requires at least one drop; last() throws on an empty list.
        val span = p.recoveredAt ?: maxOf(m.lastTime, p.drops.last().at)
        val begin = p.firstDropTime
        return GuideStarLost(
            start = begin, end = span, events = p.drops.size,
            source = LogSource.PHD2_LOG,
            foundAgain = p.recoveredAt != null,
            reasons = p.drops.map { it.reason }.distinct(),
        )
    }

    /** One night's settle misses from whichever source the night's dithers carry. */
    fun collectGuideEvents(
        ninaEvents: List<NinaDitherSettled>,
        phd2Settles: List<Phd2DitherSettle>,
        dusk: LocalDateTime,
        dawn: LocalDateTime
    ): List<FailedSettleMark> {
        val failedDithers: List<FailedSettleMark> = when {
            // Any NINA settle event, even a successful one, makes NINA the source, and the PHD2
            // failures are then ignored.
            ninaEvents.isNotEmpty() ->
                ninaEvents.filter { !it.success }.map {
                    FailedSettleMark(it.at, it.settleSec, LogSource.NINA_LOG)
                }
            else -> phd2Settles.filter { !it.success }.map { d ->
                FailedSettleMark(d.at, d.settleSec, LogSource.PHD2_LOG)
            }
        }
        // Both night edges are inclusive.
        return failedDithers
            .filter { !it.at.isBefore(dusk) && !it.at.isAfter(dawn) }
            .sortedWith(GuideEventTimeComparator())
    }

    /** Merge the NINA star-loss clusters with the PHD2 sessions' star-loss spans, clipped to the night.
     *  NINA clusters that overlap a PHD2 session are dropped in favour of the PHD2 spans. Without
     *  sessions the NINA clusters are returned as they are. */
    @Suppress("LongParameterList")
    fun mergeGuideOutageSpans(
        starClusters: List<GuideStarLost>?,
        sessions: List<Phd2Session>,
        dusk: LocalDateTime,
        dawn: LocalDateTime,
        localizePhd2: (Phd2Session, LocalDateTime) -> LocalDateTime,
    ): List<GuideStarLost>? {
        // Null stays null, and the clusters are returned without further clipping.
        if (sessions.isEmpty()) return starClusters
        val phd2 = sessions.flatMap { session ->
            session.starLosses.map { starLoss ->
                toGuidingSpan(starLoss, session).let { span ->
                    span.copy(start = localizePhd2(session, span.start), end = localizePhd2(session, span.end))
                }
            }
        }.filter {
            // The overlap test is inclusive, so a span touching dusk or dawn is kept and clipped
            // to zero length.
            !it.end.isBefore(dusk) && !it.start.isAfter(dawn)
        }.map {
            it.copy(start = maxOf(it.start, dusk), end = minOf(it.end, dawn))
        }
        // A cluster that overlaps or touches any session's localized range is dropped, even if no
        // PHD2 span covers it.
        val retained = starClusters.orEmpty().filter { cluster ->
            sessions.none { session ->
                !cluster.start.isAfter(localizePhd2(session, session.lastTime)) &&
                    !cluster.end.isBefore(localizePhd2(session, session.begin))
            }
        }
        return (phd2 + retained).sortedWith(SpanTimeComparator())
    }

    /** The unsafe intervals of the classified segments, touching intervals merged. */
    fun unsafeIntervals(segments: List<ActivitySegment>): List<Pair<LocalDateTime, LocalDateTime>> {
        val unsafe = ArrayList<Pair<LocalDateTime, LocalDateTime>>()
        for (seg in segments) {
            if (seg.activity != ActivityType.UNSAFE) continue
            val last = unsafe.lastOrNull()
            // Only exactly touching segments merge. This relies on the segments being in time
            // order.
            if (last != null && last.second == seg.start) {
                unsafe[unsafe.size - 1] = last.first to seg.end
            } else unsafe.add(seg.start to seg.end)
        }
        return unsafe
    }

    /** Collapse sorted timestamps no more than [CLUSTER_GAP] apart into one star-loss span, clipped to
     *  the night window. A cluster entirely outside the window is dropped. */
    fun clusterTimestamps(starLoss: List<LocalDateTime>,
                          dusk: LocalDateTime,
                          dawn: LocalDateTime): List<GuideStarLost> {
        val out = ArrayList<GuideStarLost>()
        var span: LocalDateTime? = null
        var spanLast: LocalDateTime? = null
        var count = 0
        fun flush() {
            if (span == null) return
            // A cluster partly outside the window is clipped, but its count still includes the
            // drops outside it.
            if (spanLast!!.isBefore(dusk) || span!!.isAfter(dawn)) return // entirely outside: dropped whole
            out.add(
                GuideStarLost(
                    start = maxOf(span!!, dusk),
                    end = minOf(spanLast!!, dawn),
                    events = count,
                ),
            )
        }
        for (t in starLoss.sorted()) {
            // A gap of exactly 45 s joins the cluster. For example, drops at 22:00:00, 22:00:40
            // and 22:01:30 form two clusters (40 s joins, 50 s breaks).
            if (spanLast == null || Duration.between(spanLast, t) > CLUSTER_GAP) {
                flush()
                span = t
                // Reset to zero because the count++ below also counts this first timestamp.
                count = 0
            }
            spanLast = t
            count++
        }
        flush()
        return out
    }

    /**
     * Group the conditions readings of the night. Each unsafe interval becomes a stretch of the readings
     * inside it. The other readings form runs: a run breaks where readings are more than [MERGE_WINDOW]
     * apart or where an unsafe interval starts between them. A run extends to an unsafe interval that
     * ends or starts within [MERGE_WINDOW] of it.
     */
    fun readingsStretches(segments: List<Pair<LocalDateTime, LocalDateTime>>,
                          samples: List<ConditionsSample>,
                          dusk: LocalDateTime,
                          dawn: LocalDateTime): List<ReadingsStretch> {
        val inWindow = samples.filter { !it.at.isBefore(dusk) && !it.at.isAfter(dawn) }.sortedBy { it.at }
        val out = ArrayList<ReadingsStretch>()
        // The bounds are inclusive, so a reading on the edge of two touching intervals falls in
        // both stretches.
        for ((sA, sB) in segments) out.add(ReadingsStretch(sA, sB, inWindow.filter { !it.at.isBefore(sA) && !it.at.isAfter(sB) }, unsafe = true))
        // Readings outside every unsafe interval, grouped into runs.
        val clusters = ArrayList<MutableList<ConditionsSample>>()
        var lastT: LocalDateTime? = null
        for (s in inWindow) {
            // Resetting lastT makes the next reading outside the interval start a new run.
            if (segments.any { !s.at.isBefore(it.first) && !s.at.isAfter(it.second) }) { lastT = null; continue }
            if (lastT == null || Duration.between(lastT, s.at) > MERGE_WINDOW ||
                segments.any { it.first.isAfter(lastT) && it.first.isBefore(s.at) }
            ) clusters.add(mutableListOf())
            clusters.last().add(s)
            lastT = s.at
        }
        val ranges = clusters.map { c ->
            val aStart = c.first().at; val bEnd = c.last().at
            // At this point out holds only the unsafe stretches, so runs extend only to unsafe
            // intervals. For example, an interval ending at 23:00 pulls a run starting at 23:10
            // back to 23:00, but not one starting at 23:20.
            val ls = out.filter { !it.end.isAfter(aStart) }
                .filter { Duration.between(it.end, aStart) <= MERGE_WINDOW }.maxOfOrNull { it.end }
            val re = out.filter { !it.start.isBefore(bEnd) }
                .filter { Duration.between(bEnd, it.start) <= MERGE_WINDOW }.minOfOrNull { it.start }
            ReadingsStretch(ls ?: aStart, re ?: bEnd, c, unsafe = false)
        }
        out.addAll(ranges)
        // The unsafe stretches and the runs are interleaved by start time.
        return out.sortedWith(SegmentStartComparator())
    }

    /** Orders stretches by start. */
    private class SegmentStartComparator : Comparator<ReadingsStretch> {
        override fun compare(a: ReadingsStretch, b: ReadingsStretch) = compareValues(a.start, b.start)
    }
    private class SpanTimeComparator : Comparator<GuideStarLost> {
        override fun compare(a: GuideStarLost, b: GuideStarLost) = compareValues(a.start, b.start)
    }
    private class GuideEventTimeComparator : Comparator<FailedSettleMark> {
        override fun compare(a: FailedSettleMark, b: FailedSettleMark) = compareValues(a.at, b.at)
    }

    private val CLUSTER_GAP: Duration = Duration.ofSeconds(45)
    private val CENTERING_NAMES = setOf("CenterAndRotate", "Center")
    private val SLEW_NAMES = setOf("SlewScopeToAltAz", "SlewScopeToRaDec")
    private val AUTOFOCUS_NAMES = setOf("RunAutofocus",
        "NightFrontFilterOffsetsInstruction")
    /**
     * The pattern is anchored, so it matches only at the start of the node class.
     */
    private val WAIT_PATTERN = Regex("^(Wait(For|Until)|OnceSafe)")
}
