package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.applyCriteria

/** [evaluate] and [buildResult] under the object name that their callers use. */
object FeasibilityCalculator {
    fun evaluate(session: ImagingSession): FeasibilityReport = com.taldarix.nightfront.scheduler.evaluate(session)
    fun buildResult(session: ImagingSession): FeasibilityResult = com.taldarix.nightfront.scheduler.buildResult(session)
}

/**
 * Evaluate the session's targets for per-night, per-filter
 * feasibility (altitude + Moon).
 *
 * Geometry is sampled once per (target, night); the per-filter
 * Moon evaluation is layered on top.
 */
fun evaluate(session: ImagingSession): FeasibilityReport = buildResult(session).report

/**
 * Builds the report together with the per-night usable-window grid
 * (see [FeasibilityGrid]).
 */
fun buildResult(session: ImagingSession): FeasibilityResult {
    val criteria = session.criteria
    val step = ScheduleDecoder.getStepSize(session)
    // Sorting fixes the night index: moons[i], grids[i], geometry[i] and every nightIdx refer to
    // the same night in start order, not session order.
    val ranges = session.twilightRanges.sortedBy { it.first }
    // Once per night: the Moon is the same for every target on the
    // same night.
    val moons = ranges.map { range -> sampleTarget(range, step, session) }
    // Each grid holds the night's start and bin count on the shared step, indexed like ranges.
    val grids = ranges.mapIndexed { idx, range ->
        TimeGrid(idx, range.first, countBins(range, step), step)
    }

    // For each target: per-night geometry (altitude + separation +
    // window) plus per-filter Moon-feasibility evaluation.
    val targetsGrid = ArrayList<TargetVisibility>(session.targets.size)
    val targets = ArrayList<TargetFeasibility>()
    for (t in session.targets) {
        // Per-night geometry (altitude + separation + window).
        val geometry = ranges.map { range -> computeTargetBins(t, range, step, session) }
        // Union across filters of the per-filter usable bins.
        val windows = ranges.map { BooleanArray(countBins(it, step)) }
        // Union across filters of the Moon-reachable bins — does NOT
        // include altitude.
        val reachable = ranges.map { BooleanArray(countBins(it, step)) }

        val perFilter = ArrayList<FilterWindowState>(t.filters.size)
        val perFilterFeas = ArrayList<FilterFeasibility>()

        for (plan in t.filters) {
            val hasDemand = plan.exposureCount > 0
            // Switched off applies only with demand, so a filter without exposures is always
            // reported as NO_DEMAND.
            val isSwitchedOff =
                hasDemand && SchedulePlanner.matchesFilters(plan, session.lockedTargetIds)

            // Per-night usable bins and Moon-reachable bins of this filter.
            val inService = ArrayList<BooleanArray>(ranges.size)
            val filterReachable = ArrayList<BooleanArray>(ranges.size)
            val nightFeas = ArrayList<NightFilterFeasibility>(ranges.size)

            for (i in ranges.indices) {
                // Filters without demand or switched off still get all-false arrays and a zero
                // entry per night. This keeps per-filter lists index-aligned with ranges, and they
                // add nothing to the target's union.
                if (!hasDemand || isSwitchedOff) {
                    inService += BooleanArray(countBins(ranges[i], step))
                    filterReachable += BooleanArray(countBins(ranges[i], step))
                    nightFeas += NightFilterFeasibility(
                        nightIdx = i,
                        feasibleBins = 0,
                        reason = if (isSwitchedOff) SkipReason.SWITCHED_OFF else SkipReason.NO_DEMAND,
                        peakAltitudeDeg = 0.0,
                        bestSeparationDeg = 0.0,
                        requiredSeparationDeg = 0.0,
                    )
                    continue
                }
                val result = evaluateBin(plan, i, ranges[i], moons[i], geometry[i], session, criteria)
                // Accumulate across filters.
                val iw = windows[i]
                // The union only sets bits, so a bin is usable for the target if any filter can
                // use it.
                for (k in iw.indices) if (result.availableBins[k]) iw[k] = true
                val r = reachable[i]
                for (k in r.indices) if (result.reachableBins[k]) r[k] = true
                inService += result.availableBins
                filterReachable += result.reachableBins
                nightFeas.add(result.feasibility)
            }

            perFilter += FilterWindowState(
                filterPlan = plan,
                hasDemand = hasDemand,
                moonOk = filterReachable,
                feasible = inService,
                switchedOff = isSwitchedOff,
            )

            perFilterFeas += FilterFeasibility(
                filterPlan = plan,
                nights = nightFeas,
            )
        }

        // Altitude and window masks come from geometry alone and are identical for every filter.
        val nightAltitude = geometry.map { it.altOk }
        val nightVisibility = geometry.map { it.windowOk }
        targetsGrid += TargetVisibility(
            target = t,
            altitudeMasks = nightAltitude,
            separationMasks = reachable,
            windowMasks = windows,
            filters = perFilter,
            visibilityMasks = nightVisibility,
        )

        // Per-night longest continuous usable run and total usable
        // time, both in seconds.
        val longestRunSeconds = windows.map { longestRun(it) * step }
        // Usable time is bins times step: 10 usable bins at 60 s is 600 s. A trailing partial bin
        // counts as a full step.
        val feasSecondsPerNight = windows.map { mask -> mask.count { it } * step }
        targets += TargetFeasibility(
            target = t,
            filters = perFilterFeas,
            longestUninterruptedFeasibleSec = longestRunSeconds,
            feasibleSecondsByNight = feasSecondsPerNight,
        )
    }
    val reserved = session.reservationPlan.reasons() +
        SchedulePlanner.reservedWindowNotes(session)

    return FeasibilityResult(
        report = FeasibilityReport(
            nightCount = ranges.size,
            targets = targets,
            reservations = reserved,
        ),
        grid = FeasibilityGrid(
            binSec = step,
            nights = grids,
            targets = targetsGrid,
        ),
    )
}

/** Number of step-sized bins covering the range (rounded up). */
private fun countBins(range: LongRange, stepSeconds: Long): Int {
    val dur = range.last - range.first
    if (dur <= 0) return 0
    // Ceiling division: a 3601 s night at a 60 s step gives 61 bins, the last one partial. A
    // non-positive duration gives 0 bins, and the step must be non-zero.
    return ((dur + stepSeconds - 1) / stepSeconds).toInt()
}

/** Longest contiguous run of `true`, in bins. */
private fun longestRun(bins: BooleanArray): Long {
    var best = 0
    var current = 0
    for (b in bins) if (b) {
        current++
        if (current > best) best = current
    } else current = 0
    return best.toLong()
}

/**
 * Per-night Moon snapshot: the Moon's altitude per bin and the lunar
 * age at the night's midpoint.
 */
private fun sampleTarget(range: LongRange, stepSeconds: Long, session: ImagingSession): MoonSnapshot {
    val timeToMoonAlt = DoubleArray(countBins(range, stepSeconds))
    var i = 0
    var t = range.first
    // Steps from range.first while below range.last, so the loop runs exactly countBins times and
    // fills every slot; range.last acts as an exclusive end.
    while (t < range.last) {
        timeToMoonAlt[i++] = MoonPosition.altitudeAt(session.location, t)
        t += stepSeconds
    }
    val midInstant = (range.first + range.last) / 2
    return MoonSnapshot(MoonPosition.lunarAge(midInstant), timeToMoonAlt)
}

/**
 * Geometry-only pass for one target / night: per-bin altitude, the
 * criteria's altitude gate, Moon separation and the service window.
 * The caller layers per-filter eligibility on top via [evaluateBin],
 * so these arrays are computed once per (target, night).
 */
private fun computeTargetBins(
    t: Target,
    range: LongRange,
    stepSeconds: Long,
    session: ImagingSession,
): VisibilitySamples {
    val bins = countBins(range, stepSeconds)
    val altitudeDeg = DoubleArray(bins)
    val altitudeOk = BooleanArray(bins)
    val separationDeg = DoubleArray(bins)
    val criteria = session.criteria
    val sky = session.schedule
    val windowPlan = session.windowPlan
    val windowOk = BooleanArray(bins)
    var i = 0
    var time = range.first
    while (time < range.last) {
        windowOk[i] = windowPlan.isInWindow(t, time)
        val ra = sky.raDegAt(t, time)
        val dec = sky.decDegAt(t, time)
        val horizontal = HorizonCalculator.toAltAz(ra, dec, session.location, time)
        altitudeDeg[i] = horizontal.altitude
        // Altitude gate: the criteria's minimum altitude at this azimuth.
        altitudeOk[i] = horizontal.altitude >= applyCriteria(criteria, horizontal.azimuth)
        separationDeg[i] = MoonPosition.angularDistance(ra, dec, time)
        i++
        time += stepSeconds
    }
    return VisibilitySamples(altitudeDeg, altitudeOk, separationDeg, windowOk)
}

/**
 * Per-filter evaluation: combine the target's geometry-pass bins
 * with the filter's Moon threshold via
 * [ScheduleDecoder.scoreAt]. Produces the per-filter
 * usable / Moon-reachable bins plus the per-filter
 * [NightFilterFeasibility] aggregate.
 */
private fun evaluateBin(
    f: FilterPlan,
    nightIdx: Int,
    range: LongRange,
    moon: MoonSnapshot,
    g: VisibilitySamples,
    session: ImagingSession,
    criteria: OptimizationCriteria,
): FeasibilityBundle {
    val ageDays = moon.moonAgeDays
    val bins = g.altDeg.size
    val available = BooleanArray(bins)
    val reachable = BooleanArray(bins)
    var usable = 0
    var visibleCount = 0
    var altOkCount = 0
    var moonOkCount = 0
    var bestAltitude = Double.NEGATIVE_INFINITY
    var bestSepDeg = 0.0
    var bestReqDeg = 0.0
    var bestMargin = Double.NEGATIVE_INFINITY
    var anyBin = false

    for (b in 0 until bins) {
        // Bins outside the service window count toward nothing, not even peak altitude, and stay
        // false in both output arrays.
        if (!g.windowOk[b]) continue
        visibleCount++
        val alt = g.altDeg[b]
        val sep = g.sepDeg[b]
        // Per-filter Moon-avoidance threshold via the decoder's
        // helper (scoreAt).
        val required = ScheduleDecoder.scoreAt(f.moonAvoidance, ageDays, moon.moonAltDeg[b], criteria)
        val altOk = g.altOk[b]
        // Moon reachability ignores altitude, so reachableBins can be true where availableBins is
        // false.
        val moonOk = sep >= required
        if (altOk) altOkCount++
        if (moonOk) {
            moonOkCount++
            reachable[b] = true
        }
        if (altOk && moonOk) {
            usable++
            available[b] = true
        }
        if (alt > bestAltitude) bestAltitude = alt
        // Track the best-margin bin among altitude-passing bins
        // (used for the per-night diagnosis).
        if (altOk && (!anyBin || (sep - required) > bestMargin)) {
            bestMargin = sep - required
            bestSepDeg = sep
            bestReqDeg = required
            anyBin = true
        }
    }
    if (!anyBin) {
        // No altitude-passing bin in the window: report the separation
        // as zero and the required separation at the night's midpoint.
        val midInstant = (range.first + range.last) / 2
        // No bin was chosen, so the required separation uses the Moon's altitude at the night's
        // midpoint, which may lie outside the service window.
        bestSepDeg = 0.0
        bestReqDeg = ScheduleDecoder.scoreAt(f.moonAvoidance, ageDays, MoonPosition.altitudeAt(session.location, midInstant), criteria)
    }

    // Classify why no bin was usable, in order of precedence.
    val skip = when {
        usable > 0 -> SkipReason.NONE
        visibleCount == 0 -> SkipReason.OUTSIDE_WINDOW
        altOkCount == 0 -> SkipReason.ALTITUDE
        moonOkCount == 0 -> SkipReason.MOON
        else -> SkipReason.ALTITUDE_AND_MOON
    }

    return FeasibilityBundle(
        feasibility = NightFilterFeasibility(
            nightIdx = nightIdx,
            feasibleBins = usable,
            reason = skip,
            peakAltitudeDeg = if (bestAltitude == Double.NEGATIVE_INFINITY) 0.0 else bestAltitude,
            bestSeparationDeg = bestSepDeg,
            requiredSeparationDeg = bestReqDeg,
        ),
        availableBins = available,
        reachableBins = reachable,
    )
}
