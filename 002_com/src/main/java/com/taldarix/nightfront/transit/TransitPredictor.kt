package com.taldarix.nightfront.transit

import com.taldarix.nightfront.astro.LightTravelTime
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.ReservationWalls
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Predicts the planet transits visible from the session's location on the evening's date:
 * each planet's ephemeris times the transit at an epoch, light-travel corrected.
 *
 * Midpoint uncertainty grows with the distance from the ephemeris epoch; a planet whose
 * uncertainty is wider than the night's dark span is skipped rather than guessed wrong.
 */
object TransitPredictor {

    /** The allowed search half-window choices, in minutes. */
    val allowedMinuteSteps: List<Int> = listOf(30, 60)

    /** Converts the stored minutes to the search half window in seconds; null or a value
     *  that is not an allowed step falls back to 30 minutes. */
    fun toWindowSeconds(minutes: Int?): Long =
        if (minutes != null && minutes in allowedMinuteSteps) minutes * 60L else 1800L

    /** Priority → rank (lower = more urgent). */
    private val reasonRanks: Map<String, Int> =
        mapOf("alert" to 0, "high" to 1, "medium" to 2, "low" to 3)

    /** The display order: impactParameter descending, then depth deeper first (unknown last),
     *  then host V brighter first (unknown last), then priority (alert→high→medium→low,
     *  unknown last), then stepMillis ascending, then planet name. */
    private val transitOrder: Comparator<TransitSchedule> =
        compareByDescending<TransitSchedule> { it.impactParameter }
            .thenByDescending { it.record.elements.depthMmag ?: Double.NEGATIVE_INFINITY }
            .thenBy { it.record.elements.hostVMag ?: Double.POSITIVE_INFINITY }
            .thenBy { reasonRankOf(it) }
            .thenBy { it.stepMillis }
            .thenBy { it.record.elements.planetName }

    /**
     * Matching is case-insensitive. A null or unrecognised priority gets reasonRanks.size (4), so
     * it sorts after "low".
     */
    private fun reasonRankOf(t: TransitSchedule): Int {
        val priority = t.record.elements.exoClockPriority?.lowercase()
        return (priority?.let { reasonRanks[it] }) ?: reasonRanks.size
    }

    /**
     * Predicts the night's candidate transits. A night without darkness (or whose darkness
     * cannot be computed) yields an empty [NightPlan.candidates] with a null
     * [NightPlan.darkRange], not an error. A per-planet failure is counted in
     * [NightPlan.failedPlanetCount] and that planet is skipped.
     *
     * @param nowEpochSec when set, windows that ended at or before it are marked "window-over".
     */
    fun predictTransits(
        records: List<ElementsRecord>,
        nightDate: LocalDate,
        location: Location,
        criteria: OptimizationCriteria,
        minimumDepthMmag: Double?,
        nowEpochSec: Long? = null,
        windowHalfSeconds: Long = 1800,
        filters: TransitFilters = TransitFilters(),
    ): NightPlan = predictTransitsReporting(
        records, nightDate, location, criteria, minimumDepthMmag,
        nowEpochSec, windowHalfSeconds, filters, onPlanet = null,
    )

    /**
     * [predictTransits] plus an `onPlanet` progress hook invoked with each planet record
     * before it is predicted. A throwing `onPlanet` counts that planet as failed.
     */
    fun predictTransitsReporting(
        records: List<ElementsRecord>,
        nightDate: LocalDate,
        location: Location,
        criteria: OptimizationCriteria,
        minimumDepthMmag: Double?,
        nowEpochSec: Long?,
        windowHalfSeconds: Long,
        filters: TransitFilters,
        onPlanet: ((ElementsRecord) -> Unit)?,
    ): NightPlan {
        // A throw from either twilight call, or a null dark range, gives an empty plan instead of
        // propagating.
        val dark = runCatching {
            val span = TwilightCalculator.nightSpan(nightDate, location, criteria.twilightType)
            TwilightCalculator.darkRange(span, location, criteria.twilightType)
        }.getOrNull() ?: return NightPlan(nightDate, darkRange = null, candidates = emptyList())

        // The planner sees only the dark range as its twilight span. It has no targets or usable
        // intervals, so verdicts depend on the candidate reservation alone.
        val session = ImagingSession(
            nightDate = nightDate,
            location = location,
            targets = emptyList(),
            criteria = criteria,
            forecastSlots = emptyList(),
            twilightRanges = listOf(dark),
        )
        val all = mutableListOf<TransitSchedule>()
        var spacedOutPlanets = 0
        var failedPlanets = 0
        for (record in records) {
            // Candidates are collected per planet and added to the plan only after the planet
            // succeeds, so a throw partway through leaves none of that planet's partial results.
            val perPlanet = mutableListOf<TransitSchedule>()
            try {
                // Invoked inside the try, so a throwing hook is counted as a failed planet.
                onPlanet?.invoke(record)
                val outcome = collectTransits(
                    record, dark, session, minimumDepthMmag, nowEpochSec, windowHalfSeconds,
                    perPlanet, filters,
                )
                // A too-uncertain planet adds no candidates, but it is counted separately from
                // failures.
                if (outcome == PredictionOutcome.TOO_UNCERTAIN) spacedOutPlanets++
                all.addAll(perPlanet)
            } catch (error: Exception) {
                // One bad record degrades that planet only; other planets and
                // already-built candidates keep.
                failedPlanets++
                System.err.println(
                    "NightFront: the transits of ${record.elements.planetName} could not " +
                    "be predicted, so it is skipped: $error",
                )
            }
        }
        // Sorted once after all planets, so the display order mixes planets.
        all.sortWith(transitOrder)
        return NightPlan(
            nightDate = nightDate,
            darkRange = dark,
            candidates = all,
            tooUncertain = spacedOutPlanets,
            failed = failedPlanets,
        )
    }

    /** Adds the planet's candidate transits in [dark] to [out]. */
    private fun collectTransits(
        record: ElementsRecord,
        dark: LongRange,
        session: ImagingSession,
        minimumDepthMmag: Double?,
        nowEpochSec: Long?,
        windowHalfSeconds: Long,
        out: MutableList<TransitSchedule>,
        filters: TransitFilters,
    ): PredictionOutcome {
        val elements = record.elements
        // Periods below 0.05 days, including zero and negative ones, are rejected before anything
        // divides by periodDays.
        if (elements.periodDays < 0.05 || !elements.t0BjdTdb.isFinite()) return PredictionOutcome.DONE
        // The host never rises above the horizon at this latitude.
        if (90.0 - abs(session.location.latitude - elements.decDeg) <= 0.0) return PredictionOutcome.DONE
        val estimated = estimateMidpoint(elements, dark)
        // For example, an uncertainty of 1800 s gives a width of 7200 s, which passes against a
        // 6-hour (21600 s) dark span.
        if (uncertaintyWidth(elements, estimated) > dark.last - dark.first) return PredictionOutcome.TOO_UNCERTAIN
        for (epoch in candidateRange(elements, dark, estimated, windowHalfSeconds)) {
            buildSchedule(record, epoch, dark, session, minimumDepthMmag, nowEpochSec, windowHalfSeconds, filters)
                ?.let { out.add(it) }
        }
        return PredictionOutcome.DONE
    }

    private enum class PredictionOutcome { DONE, TOO_UNCERTAIN }

    /** The predicted event timing, each an epoch second. */
    data class PredictedTimes(
        val ingressEpochSec: Double,
        val midEpochSec: Double,
        val egressEpochSec: Double,
    )

    /**
     * Predicts the timing of the event nearest the middle of [dark0Epoch]..[dark1Epoch]:
     * the light-travel corrected mid ± half the duration, or null when an input is out of
     * range or the mid is not finite or falls outside the span.
     */
    fun predictTimes(
        elements: PlanetElements,
        dark0Epoch: Long,
        dark1Epoch: Long,
    ): PredictedTimes? {
        if (elements.periodDays < 0.05 || !elements.t0BjdTdb.isFinite()) return null
        if (!elements.durationHours.isFinite()) return null
        if (dark1Epoch < dark0Epoch) return null
        val estimated = estimateMidpoint(elements, LongRange(dark0Epoch, dark1Epoch))
        val emittedSec = LightTravelTime.emissionTime(
            elements.driftCorrectedT0 + estimated * elements.periodDays,
            elements.raDeg, elements.decDeg,
        )
        /**
         * The predicted mid must fall inside the given span, endpoints included.
         */
        if (!emittedSec.isFinite() || emittedSec < dark0Epoch || emittedSec > dark1Epoch) return null
        /**
         * This is half the duration: 3 hours gives 5400 s either side of the mid.
         */
        val durationSec = elements.durationHours * 3600.0 / 2.0
        return PredictedTimes(
            ingressEpochSec = emittedSec - durationSec,
            midEpochSec = emittedSec,
            egressEpochSec = emittedSec + durationSec,
        )
    }

    /** The mid-time uncertainty (seconds) at [epochSec] — t0 error combined with the
     *  accumulated period error — or null when the record carries no uncertainty terms.
     *  Records with a drift value report exactly 0. */
    fun driftSeconds(elements: PlanetElements, epochSec: Long): Double? {
        // With a drift value the width is 0, so such a planet is never reported as too uncertain.
        if (elements.driftMin != null) return 0.0
        if (elements.t0UncDays == null && elements.periodUncDays == null) return null
        val t0Drift = elements.t0UncDays ?: 0.0
        // Callers pass a transit epoch count, so the period error accumulates per cycle. For
        // example, t0 error 0.0005 d, period error 0.000001 d and epoch 500 give sqrt(2)·0.0005 d
        // ≈ 61 s.
        val periodDrift = (elements.periodUncDays ?: 0.0) * epochSec
        return sqrt(t0Drift * t0Drift + periodDrift * periodDrift) * 86_400.0
    }

    private fun estimateMidpoint(elements: PlanetElements, range: LongRange): Long {
        // Halved as a Double so an odd span length is not truncated.
        val midEpoch = (range.first + range.last) / 2.0
        val emission = LightTravelTime.arrivalTime(midEpoch, elements.raDeg, elements.decDeg)
        // Rounded to the nearest whole epoch, which may be negative before t0.
        return Math.round((emission - elements.driftCorrectedT0) / elements.periodDays)
    }

    private fun uncertaintyWidth(elements: PlanetElements, epochSec: Long): Double {
        // With no uncertainty terms the width is 0 and the planet always passes the uncertainty
        // check.
        val drift = driftSeconds(elements, epochSec) ?: return 0.0
        return 4.0 * drift
    }

    private fun candidateRange(
        elements: PlanetElements,
        range: LongRange,
        estimatedEpoch: Long,
        windowHalfSeconds: Long,
    ): LongRange {
        val firstEmission = LightTravelTime.arrivalTime(range.first.toDouble(), elements.raDeg, elements.decDeg)
        val lastEmission = LightTravelTime.arrivalTime(range.last.toDouble(), elements.raDeg, elements.decDeg)
        // The magnitude is used so epochs before t0 also widen the margin. The +1 keeps epoch 0
        // from dropping the period term.
        val drift = driftSeconds(elements, abs(estimatedEpoch) + 1L) ?: 0.0
        // The window's farther wall sticks out half a duration plus half the window
        // beyond the mid, and the planner's usability test runs on the window too — so
        // candidate enumeration must reach that far past the dark ends.
        val safety = (elements.durationHours * 3600.0 / 2.0 + windowHalfSeconds + 600L) / 86_400.0 +
            2.0 * (drift / 86_400.0) + 0.01
        // For example, a 3-hour duration and a 1800 s half window give (5400+1800+600)/86400 ≈
        // 0.0903 d, plus 0.01, for a margin of about 0.1003 d. Ceil and floor keep only whole
        // epochs inside the widened bounds. If lastEpoch < firstEpoch the range is empty and no
        // schedules are built.
        val firstEpoch = ceil((firstEmission - safety - elements.driftCorrectedT0) / elements.periodDays).toLong()
        val lastEpoch = floor((lastEmission + safety - elements.driftCorrectedT0) / elements.periodDays).toLong()
        return LongRange(firstEpoch, lastEpoch)
    }

    /** Maps a planner verdict to the skip reason: a window starting before or ending after
     *  the planned span counts as outside darkness; other labels pass through. */
    fun reasonFor(label: String?, infeasibilityReason: String?): Pair<String?, String?> =
        if (label != "before-planned-start" && label != "after-planned-end") {
            label to infeasibilityReason
        } else {
            "outside-darkness" to "it runs outside this night's darkness"
        }

    /**
     * The planner's verdict for the transit window as a skip reason: null when the window
     * is usable, else the reason code and display text.
     */
    fun skipReason(session: ImagingSession, candidate: Reservation): Pair<String?, String?>? {
        // The planner is given only this candidate, so its verdict is unaffected by other
        // reservations. single() throws unless exactly one verdict comes back, and the caller then
        // counts the planet as failed.
        val substitute = session.copy(reservations = listOf(candidate))
        val verdict = substitute.reservationPlan.verdicts.single()
        return when {
            // A reservation the planner would not accept at all is reported as outside darkness.
            !verdict.isReserved -> "outside-darkness" to "it runs outside this night's darkness"
            !verdict.isInfeasible -> reasonFor(verdict.label, verdict.infeasibilityReason)
            else -> null
        }
    }

    /**
     * The limits for this window: each limit stays on when it was requested, or when the
     * window is usable even without it.
     */
    fun checkLimits(
        session: ImagingSession,
        candidate: Reservation,
        filters: TransitFilters,
    ): TransitFilters = TransitFilters(
        filters.airmass || skipReason(session, candidate.copy(maxAirmass = null)) == null,
        filters.meridian || skipReason(session, candidate.copy(allowsMeridianFlip = false)) == null,
    )

    /** "window-over" when the window ended at or before [anchorEpochSec], else null. */
    fun windowOverReason(endEpochSec: Long, anchorEpochSec: Long?): Pair<String, String>? =
        if (anchorEpochSec != null && endEpochSec <= anchorEpochSec) {
            "window-over" to "its window ended at ${ReservationWalls.formatUtc(endEpochSec)} UTC"
        } else {
            null
        }

    /**
     * Builds the schedule entry for the transit at [epoch], sampling the window every minute;
     * null when the window misses [dark] or no sample inside the search window is usable.
     */
    fun buildSchedule(
        record: ElementsRecord,
        epoch: Long,
        dark: LongRange,
        session: ImagingSession,
        minimumDepthMmag: Double?,
        nowEpochSec: Long?,
        windowHalfSeconds: Long,
        filters: TransitFilters,
    ): TransitSchedule? {
        val elements = record.elements
        val mid = LightTravelTime.emissionTime(
            elements.driftCorrectedT0 + epoch * elements.periodDays,
            elements.raDeg, elements.decDeg,
        )
        val halfDuration = elements.durationHours * 3600.0 / 2.0
        val drift = driftSeconds(elements, epoch)
        // The uncertainty is padded twice over on each side of the window.
        val driftPad = 2.0 * (drift ?: 0.0)
        val ingress = mid - halfDuration
        val egress = mid + halfDuration
        // The extra 600 s applies before ingress only. For example, ingress 10000 with a 1800 s
        // half window and no pad gives 7600, which floors to 7560.
        val windowStart = floorToMinute(ingress - driftPad - windowHalfSeconds - 600L)
        val windowEnd = ceilToMinute(egress + driftPad + windowHalfSeconds)
        // A window that only touches the dark span at an endpoint counts as missing it.
        if (windowEnd <= dark.first || windowStart >= dark.last) return null

        val host = hostTarget(elements)
        val searchStart = (ingress - windowHalfSeconds).roundToLong()
        val searchEnd = (egress + windowHalfSeconds).roundToLong()
        var maxAltitude = Double.NEGATIVE_INFINITY
        var searchSamples = 0
        var usableSamples = 0
        val sampleTimes = ArrayList<Long>()
        val sampleUsable = ArrayList<Boolean>()
        var t = windowStart
        while (true) {
            val sample = ReservationWalls.evaluateTarget(host, t, filters.maxAirmass, session)
            if (sample.altitudeDeg > maxAltitude) maxAltitude = sample.altitudeDeg
            sampleTimes.add(t)
            // Usability is recorded for the whole window so reclaimSpan can look outside the
            // search window. Only samples inside the search window count toward coverage.
            sampleUsable.add(t in dark && sample.problemId == null)
            if (t in searchStart..searchEnd) {
                searchSamples++
                if (t in dark && sample.problemId == null) usableSamples++
            }
            if (t >= windowEnd) break
            // Both ends are minute-aligned, so windowEnd is always the final sample.
            t = min(t + 60L, windowEnd)
        }
        // A nonzero usable count implies searchSamples > 0, so the division below cannot be by
        // zero.
        if (usableSamples == 0) return null
        val coverage = usableSamples.toDouble() / searchSamples

        val hostId = host.targetId!!
        val candidate = Reservation(
            "candidate", "transit", hostId, host, windowStart, windowEnd,
            planetName = elements.planetName,
            maxAirmass = filters.maxAirmass,
            allowsMeridianFlip = filters.isMeridianExcluded,
        )
        val skip = skipReason(session, candidate)
        // A skipped window keeps the requested limits. Only a usable one has them loosened.
        val effectiveFilters = if (skip != null) filters else checkLimits(session, candidate, filters)
        val depth = elements.depthMmag
        // With an unknown depth or no minimum set, a transit is never too shallow.
        val tooShallow = minimumDepthMmag != null && depth != null && depth < minimumDepthMmag

        // An altitude or airmass skip may still leave a shorter usable stretch of the window.
        val reclaimed = if (!tooShallow &&
            (skip?.first == "below-altitude-floor" || skip?.first == "above-max-airmass")
        ) {
            reclaimSpan(
                sampleTimes, sampleUsable, ingress, egress, searchStart, searchEnd,
                searchSamples, session, candidate,
            )?.let { span ->
                val trimmed = candidate.copy(startEpochSec = span.startEpochSec, endEpochSec = span.endEpochSec)
                val spanFilters = checkLimits(session, trimmed, filters)
                span.copy(
                    filters = spanFilters,
                    meridianEpochSec = if (spanFilters.isMeridianExcluded) {
                        ReservationWalls.findMeridianCrossing(host, span.startEpochSec, span.endEpochSec, session)
                    } else {
                        null
                    },
                )
            }
        } else {
            null
        }

        val windowOver = windowOverReason(windowEnd, nowEpochSec)
        // Precedence: window-over beats a planner skip, which beats too-shallow.
        val (reasonCode, reasonText) = windowOver ?: skip ?: if (tooShallow) {
            "too-shallow" to String.format(
                Locale.ROOT,
                "its depth (%.1f mmag) is shallower than the %.1f mmag this rig can measure",
                elements.depthMmag, minimumDepthMmag,
            )
        } else {
            null to null
        }
        // The meridian crossing is only computed for windows the planner accepts with flips
        // allowed.
        val crossing = if (skip == null && effectiveFilters.isMeridianExcluded) {
            ReservationWalls.findMeridianCrossing(host, windowStart, windowEnd, session)
        } else {
            null
        }
        // A reclaimed span is dropped once the window is over.
        return TransitSchedule(
            record, epoch, ingress.roundToLong(), mid.roundToLong(), egress.roundToLong(),
            windowStart, windowEnd, drift, maxAltitude, coverage, reasonCode == null,
            reasonCode, reasonText, windowHalfSeconds, effectiveFilters, filters, crossing,
            if (windowOver == null) reclaimed else null,
        )
    }

    /**
     * The run of usable samples overlapping the transit the most, as a shortened window;
     * null when no sample is usable, the run covers every sample, or the shortened window
     * is still skipped. Its coverage is the share of search-window samples inside the run.
     */
    fun reclaimSpan(
        sampleTimes: List<Long>,
        sampleUsable: List<Boolean>,
        ingress: Double,
        egress: Double,
        searchStart: Long,
        searchEnd: Long,
        searchSamples: Int,
        session: ImagingSession,
        candidate: Reservation,
    ): FloorClip? {
        var best: IntRange? = null
        var bestOverlap = 0.0
        var i = 0
        while (i < sampleTimes.size) {
            if (!sampleUsable[i]) {
                i++
                continue
            }
            var j = i
            while (j + 1 < sampleTimes.size && sampleUsable[j + 1]) j++
            val overlap = min(sampleTimes[j].toDouble(), egress) - max(sampleTimes[i].toDouble(), ingress)
            // Strict comparison keeps the earliest of equally good runs. A run with no positive
            // overlap with ingress..egress, such as a single sample, is never chosen.
            if (overlap > bestOverlap) {
                bestOverlap = overlap
                best = IntRange(i, j)
            }
            i = j + 1
        }
        val span = best ?: return null
        val start = sampleTimes[span.first]
        val end = sampleTimes[span.last]
        // A run spanning every sample is the whole window again, which the planner already
        // skipped.
        if (span.first == 0 && span.last == sampleTimes.lastIndex) return null
        // The shortened window must pass the planner on its own.
        if (skipReason(session, candidate.copy(startEpochSec = start, endEpochSec = end)) != null) return null
        val inSearch = sampleTimes.indices.count { it in span && sampleTimes[it] in searchStart..searchEnd }
        // The fields after the span are the first sample after the run (null when the run reaches
        // the last sample) and the run start, but only when the run does not begin at the first
        // sample.
        return FloorClip(
            start,
            end,
            sampleTimes.getOrNull(span.last + 1),
            if (span.first > 0) start else null,
            if (searchSamples > 0) inSearch.toDouble() / searchSamples else 0.0,
        )
    }

    /** The host star as a sky target. */
    private fun hostTarget(elements: PlanetElements): Target {
        // Falls back to the planet name when no host name is given.
        val hostName = elements.hostName ?: elements.planetName
        return Target(
            DeepSkyObject(
                "Transit", 0, hostName, elements.raDeg, elements.decDeg, "*",
                elements.hostVMag, null, vMag = elements.hostVMag,
            ),
            emptyList(),
            hostName,
            targetId = "transit-host:${elements.planetCode}",
        )
    }

    /**
     * floorDiv rounds negatives down as well, so times before the epoch align correctly.
     */
    private fun floorToMinute(value: Double): Long =
        Math.floorDiv(floor(value).toLong(), 60L) * 60L

    /**
     * Ceiling via negated floorDiv: 61 gives -floorDiv(-61, 60)·60 = 120.
     */
    private fun ceilToMinute(value: Double): Long =
        -Math.floorDiv(-ceil(value).toLong(), 60L) * 60L
}
