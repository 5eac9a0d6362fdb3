package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.astro.Ephemeris
import com.taldarix.nightfront.astro.SkyPosition
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.HorizonCorrection
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Target

/**
 * The diagnostic pipeline: compute, for each twilight night and each target, whether each filter
 * plan could be satisfied — a bin is feasible for a filter when the target clears the altitude
 * limit and the lunar separation meets the filter's required separation.
 *
 * A filter with zero demand is not evaluated and reports [DemandKind.NO_DEMAND] for every night.
 * The dwell-bin size comes from [GenomeDecoder].
 */
fun buildReport(session: ImagingSession): FeasibilityReport = evaluate(session).report

/**
 * The full feasibility pass (the [buildReport] contract) plus the [NightlySeries], computed in
 * the same pass: per target, the altitude masks, the moon and feasible masks combined over the
 * target's filters, and the per-filter rows.
 */
fun evaluate(session: ImagingSession): FeasibilityResult {
    val optimization = session.optimization
    val binSeconds = GenomeDecoder.dwellLimit(session)
    // Sorting by start makes the night index chronological; skyCaches, nightRecords and every
    // target's positionCaches and masks share this index.
    val twilightNights = session.twilightRanges.sortedBy { it.first }
    val skyCaches = twilightNights.map { range -> sampleAltitudes(range, binSeconds, session) }
    val nightRecords = twilightNights.mapIndexed { index, range ->
        NightRecord(index, range.first, countBins(range, binSeconds), binSeconds)
    }

    // Filled in the same order as targetFeasibilities, so both lists follow session.targets.
    val targetMasks = ArrayList<TargetMaskSet>(session.targets.size)
    val targetFeasibilities = session.targets.map { target ->
        val positionCaches = twilightNights.map { range ->
            sampleTarget(target, range, binSeconds, session)
        }
        // feasibleMasks/moonMasks accumulate over the target's filters: a bin is set when any
        // filter with demand passes there.
        val feasibleMasks = twilightNights.map { BooleanArray(countBins(it, binSeconds)) }
        val moonMasks = twilightNights.map { BooleanArray(countBins(it, binSeconds)) }
        val filterVisibilities = ArrayList<FilterVisibility>(target.filters.size)

        val filterFeasibilities = target.filters.map { filterPlan ->
            val hasDemand = filterPlan.demandSeconds > 0
            val feasibleRows = ArrayList<BooleanArray>(twilightNights.size)
            val moonOkRows = ArrayList<BooleanArray>(twilightNights.size)
            val nights = twilightNights.mapIndexed { night, range ->
                if (!hasDemand) {
                    // A filter without demand still gets all-false rows so its row list stays
                    // indexed by night, but it never feeds the target's masks.
                    feasibleRows.add(BooleanArray(countBins(range, binSeconds)))
                    moonOkRows.add(BooleanArray(countBins(range, binSeconds)))
                    NightFilterFeasibility(night, 0, DemandKind.NO_DEMAND, 0.0, 0.0, 0.0)
                } else {
                    val state = evaluateNight(
                        filterPlan, night, range, skyCaches[night], positionCaches[night],
                        session, optimization,
                    )
                    // OR this filter's masks into the target's masks, bin by bin.
                    val feasibleMask = feasibleMasks[night]
                    // Both arrays have countBins(range) entries, so the indices line up.
                    for (bin in feasibleMask.indices) {
                        if (state.feasible[bin]) feasibleMask[bin] = true
                    }
                    val moonMask = moonMasks[night]
                    for (bin in moonMask.indices) {
                        if (state.moonOk[bin]) moonMask[bin] = true
                    }
                    feasibleRows.add(state.feasible)
                    moonOkRows.add(state.moonOk)
                    state.feasibility
                }
            }
            filterVisibilities.add(FilterVisibility(filterPlan, hasDemand, moonOkRows, feasibleRows))
            FilterFeasibility(filterPlan, nights)
        }
        targetMasks.add(TargetMaskSet(
            target = target,
            altitudeOk = positionCaches.map { it.altitudeOk },
            moonOk = moonMasks,
            feasible = feasibleMasks,
            filters = filterVisibilities,
        ))
        // Seconds are bins times binSeconds: a 4-bin run at 300 s reports 1200 s, even when the
        // last bin is partial.
        TargetFeasibility(
            target = target,
            filters = filterFeasibilities,
            longestRunSeconds = feasibleMasks.map { it.longestRun() * binSeconds },
            possibleSeconds = feasibleMasks.map { it.count { bin -> bin } * binSeconds },
        )
    }
    return FeasibilityResult(
        FeasibilityReport(twilightNights.size, targetFeasibilities),
        NightlySeries(binSeconds, nightRecords, targetMasks),
    )
}

/**
 * Ceiling division, so a trailing partial bin still counts: 3600 s at 300 s gives 12 bins, 3601 s
 * gives 13. An empty or reversed range gives 0.
 */
private fun countBins(range: LongRange, binSeconds: Long): Int {
    val duration = range.last - range.first
    if (duration <= 0) return 0
    return ((duration + binSeconds - 1) / binSeconds).toInt()
}

/** Longest consecutive run of true bins — "one unbroken stretch you can image in". */
private fun BooleanArray.longestRun(): Long {
    // An empty array gives 0.
    var best = 0
    var current = 0
    for (bit in this) {
        if (bit) {
            current++
            if (current > best) best = current
        } else {
            current = 0
        }
    }
    return best.toLong()
}

/** Per-night sky state shared by every target (needs no target). */
private class CacheLookup(val sidereal: Double, val altitudes: DoubleArray)

private fun sampleAltitudes(range: LongRange, binSeconds: Long, session: ImagingSession): CacheLookup {
    val binCount = countBins(range, binSeconds)
    val altitudes = DoubleArray(binCount)
    var i = 0
    var bin = range.first
    /**
     * Steps from range.first while below range.last, which yields exactly countBins samples, so
     * the array is filled without overrun.
     */
    while (bin < range.last) {
        altitudes[i++] = Ephemeris.altitudeAt(session.location, bin)
        bin += binSeconds
    }
    /**
     * One sidereal time, taken at the range midpoint, serves every bin of the night.
     */
    val sidereal = Ephemeris.siderealTimeAt((range.first + range.last) / 2)
    return CacheLookup(sidereal, altitudes)
}

/** Per-night target geometry: altitudes, the altitude-OK mask and the lunar separation per bin. */
private class SkyPositions(
    val altitudesDeg: DoubleArray,
    val altitudeOk: BooleanArray,
    val separationsDeg: DoubleArray,
)

private fun sampleTarget(
    target: Target,
    range: LongRange,
    binSeconds: Long,
    session: ImagingSession,
): SkyPositions {
    val binCount = countBins(range, binSeconds)
    val altitudes = DoubleArray(binCount)
    val altitudeOk = BooleanArray(binCount)
    val separations = DoubleArray(binCount)
    val criteria = session.optimization
    var i = 0
    var bin = range.first
    while (bin < range.last) {
        val position = SkyPosition.position(target.dso.rightAscension, target.dso.declination, session.location, bin)
        altitudes[i] = position.altitude
        // The altitude limit depends on the azimuth at this bin, not on a single fixed value.
        altitudeOk[i] = position.altitude >= HorizonCorrection.requiredAltitude(criteria, position.azimuth)
        separations[i] = Ephemeris.moonSeparationAt(target.dso.rightAscension, target.dso.declination, bin)
        i++
        bin += binSeconds
    }
    return SkyPositions(altitudes, altitudeOk, separations)
}

private class NightFilterState(
    val feasibility: NightFilterFeasibility,
    val feasible: BooleanArray,
    val moonOk: BooleanArray,
)

private fun evaluateNight(
    filterPlan: FilterPlan,
    nightIndex: Int,
    range: LongRange,
    sky: CacheLookup,
    position: SkyPositions,
    session: ImagingSession,
    criteria: OptimizationCriteria,
): NightFilterState {
    val sidereal = sky.sidereal
    val binCount = position.altitudesDeg.size
    val feasibleMask = BooleanArray(binCount)
    val moonOkMask = BooleanArray(binCount)

    var feasibleBins = 0
    var altitudeOkBins = 0
    var moonOkBins = 0
    /**
     * NEGATIVE_INFINITY marks "no bin seen yet"; it survives only when there are no bins
     * (altitude) or no altitude-OK bins (margin).
     */
    var bestAltitudeDeg = Double.NEGATIVE_INFINITY
    var bestMarginDeg = Double.NEGATIVE_INFINITY
    var separationAtBest = 0.0
    var requiredAtBest = 0.0

    for (bin in 0 until binCount) {
        val altitude = position.altitudesDeg[bin]
        val separation = position.separationsDeg[bin]
        // The required separation uses the target-independent sky altitude for this bin and the
        // night's single sidereal time.
        val moonNeeded = GenomeDecoder
            .weightOf(filterPlan.scoringModel, sidereal, sky.altitudes[bin], criteria)
        val altitudeOk = position.altitudeOk[bin]
        val moonOk = separation >= moonNeeded
        if (altitudeOk) altitudeOkBins++
        if (moonOk) {
            moonOkBins++
            moonOkMask[bin] = true
        }
        if (altitudeOk && moonOk) {
            feasibleBins++
            feasibleMask[bin] = true
        }
        // Track the highest altitude, and the best separation margin among altitude-OK bins.
        if (altitude > bestAltitudeDeg) bestAltitudeDeg = altitude
        // The margin is tracked only over altitude-OK bins; on ties the earliest bin wins.
        if (altitudeOk && separation - moonNeeded > bestMarginDeg) {
            bestMarginDeg = separation - moonNeeded
            separationAtBest = separation
            requiredAtBest = moonNeeded
        }
    }
    /**
     * Reached when no bin is altitude-OK, including a night with zero bins.
     */
    if (bestMarginDeg == Double.NEGATIVE_INFINITY) {
        // No bin above the altitude limit: report the mid-night requirement so the empty record still says something.
        val anchorAltitude = Ephemeris.altitudeAt(session.location, (range.first + range.last) / 2)
        separationAtBest = 0.0
        requiredAtBest = GenomeDecoder
            .weightOf(filterPlan.scoringModel, sidereal, anchorAltitude, criteria)
    }

    /**
     * Order matters: ALTITUDE wins whenever no bin clears the limit, even if the moon also fails
     * everywhere; ALTITUDE_AND_MOON means each test passes somewhere but never in the same bin.
     */
    val reason = when {
        feasibleBins > 0 -> DemandKind.NONE
        altitudeOkBins == 0 -> DemandKind.ALTITUDE
        moonOkBins == 0 -> DemandKind.MOON
        else -> DemandKind.ALTITUDE_AND_MOON
    }
    return NightFilterState(
        NightFilterFeasibility(
            nightIndex = nightIndex,
            feasibleBinCount = feasibleBins,
            reason = reason,
            bestAltitudeDegrees = if (bestAltitudeDeg == Double.NEGATIVE_INFINITY) 0.0 else bestAltitudeDeg,
            bestSeparationDegrees = separationAtBest,
            requiredSeparationDegrees = requiredAtBest,
        ),
        feasibleMask,
        moonOkMask,
    )
}
