package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Month-scale look-ahead over [TwilightCalculator]'s per-night primitives:
 * a coarse-step calendar ephemeris ([sampleDays]), coordinate-per-date
 * ephemeris for wandering targets ([sampleDaysBy]), and the feasible-window
 * search ([findFeasibleWindow]).
 */
object NightWindowFinder {

    /** [EphemerisSample], sampled every [stepDays] over ±[spanDays] around [anchor]. */
    fun sampleDays(
        raDeg: Double,
        decDeg: Double,
        location: Location,
        mode: TwilightType,
        topEdgeDeg: Double,
        anchor: LocalDate,
        spanDays: Int = 182,
        stepDays: Int = 3,
        profile: HorizonProfile? = null,
    ): List<EphemerisSample> = (-spanDays..spanDays step stepDays).map { offset ->
        val date = anchor.plusDays(offset.toLong())
        // With the default span and step the offsets run -182, -179, … 181, so 122 samples; the
        // anchor's own date is not among them, its nearest samples being offsets -2 and +1.
        EphemerisSample(
            date,
            observableHours(raDeg, decDeg, location, mode, topEdgeDeg, date, profile),
        )
    }

    /**
     * Same ephemeris for objects whose position drifts with the date: the
     * caller resolves a coordinate per sampled date. Dates where
     * [coordinatesOn] throws get 0.0 hours and are flagged
     * [EphemerisSample.positionKnown] false.
     */
    fun sampleDaysBy(
        coordinatesOn: (LocalDate) -> Pair<Double, Double>,
        location: Location,
        mode: TwilightType,
        topEdgeDeg: Double,
        anchor: LocalDate,
        spanDays: Int = 182,
        stepDays: Int = 3,
        profile: HorizonProfile? = null,
    ): List<EphemerisSample> = (-spanDays..spanDays step stepDays).map { offset ->
        val date = anchor.plusDays(offset.toLong())
        // Any exception from coordinatesOn becomes a null position, so one bad date doesn't abort
        // the whole sampling.
        val coordinates = runCatching { coordinatesOn(date) }.getOrNull()
        EphemerisSample(
            date,
            if (coordinates == null) 0.0
            else observableHours(coordinates.first, coordinates.second,
                location, mode, topEdgeDeg, date, profile),
            positionKnown = coordinates != null,
        )
    }

    /** Observable hours in [date]'s night at [location]; 0.0 when the night's span can't be computed. */
    fun observableHours(
        raDeg: Double,
        decDeg: Double,
        location: Location,
        mode: TwilightType,
        topEdgeDeg: Double,
        date: LocalDate,
        profile: HorizonProfile?,
    ): Double {
        // A night whose span throws counts as 0.0 hours rather than failing the sample.
        val night = runCatching {
            TwilightCalculator.nightSpan(date, location, mode)
        }.getOrNull() ?: return 0.0
        // Each range adds its last minus first second, so a one-sample range adds nothing. A
        // 0..7200 range gives 2.0 hours.
        return TwilightCalculator
            .visibleRanges(raDeg, decDeg, location, night, topEdgeDeg,
                180L, profile)
            .sumOf { (it.last - it.first).toDouble() } / 3600.0
    }

    /**
     * The longest night span in hours over the 365 days starting at [anchor],
     * sampled every [stepDays] days. Nights whose span can't be computed
     * contribute nothing.
     */
    fun longestDarkSpanHours(
        location: Location,
        mode: TwilightType,
        anchor: LocalDate,
        stepDays: Int = 7,
    ): Double {
        var longest = 0L
        // With the default step this visits offsets 0, 7, … 364, which is 53 nights.
        for (offset in 0 until 365 step stepDays) {
            val night = runCatching {
                TwilightCalculator.nightSpan(anchor.plusDays(offset.toLong()),
                    location, mode)
            }.getOrNull() ?: continue
            longest = maxOf(longest, night.last - night.first)
        }
        return longest / 3600.0
    }

    /**
     * The contiguous run of ephemeris dates around [anchor] that are feasible
     * (position known and availableHours > [minHours]) — or, when the sample
     * nearest [anchor] falls outside a run, the next feasible run after it.
     * Null when the known dates are all feasible or all infeasible, or when no
     * feasible run follows. Day-granular: [FeasibleWindow.endDate] is the date
     * of the last feasible sample, not an astronomically exact value.
     */
    fun findFeasibleWindow(
        samples: List<EphemerisSample>,
        minHours: Double,
        anchor: LocalDate,
    ): FeasibleWindow? {
        if (samples.isEmpty()) return null
        // Only dates whose position was computed can be feasible; an unknown
        // date ends a run like an infeasible one.
        val known = samples.map { it.positionKnown }
        // Unknown dates are never feasible, so the runs found below can't cross them.
        val feasible = samples.map { it.positionKnown && it.availableHours > minHours }
        // With every known date feasible, or none, there is no boundary to report.
        val anyFeasible = samples.indices.any { known[it] && feasible[it] }
        val anyInfeasible = samples.indices.any { known[it] && !feasible[it] }
        // Every known date is feasible or none is, so there is no boundary to report.
        if (!anyFeasible || !anyInfeasible) return null
        // On a tie between two equally distant samples, the earlier one wins.
        val anchorIndex = samples.indices.minByOrNull { index ->
            abs(ChronoUnit.DAYS.between(samples[index].date, anchor))
        } ?: return null
        // On a feasible night: expand around it straight away, no search.
        if (feasible[anchorIndex]) {
            var first = anchorIndex
            // Expansion stops at the list ends or at the first infeasible or unknown sample.
            while (first > 0 && feasible[first - 1]) first--
            var last = anchorIndex
            while (last < samples.lastIndex && feasible[last + 1]) last++
            return FeasibleWindow(samples[first].date, samples[last].date,
                currentlyFeasible = true, startKnown = isRunStart(known, first),
                endKnown = isRunEnd(samples, known, last))
        }
        // Otherwise walk forward to the next feasible run.
        var at = anchorIndex
        // Stops on lastIndex even if it is infeasible; the check after this loop returns null in
        // that case.
        while (at < samples.lastIndex && !feasible[at]) at++
        if (!feasible[at]) return null
        val runStart = at
        while (at < samples.lastIndex && feasible[at + 1]) at++
        return FeasibleWindow(samples[runStart].date, samples[at].date,
            currentlyFeasible = false, startKnown = isRunStart(known, runStart),
            endKnown = isRunEnd(samples, known, at))
    }

    /** The runs of consecutive [samples] whose position is known, as index ranges. */
    fun feasibleRuns(samples: List<EphemerisSample>): List<IntRange> = buildList {
        var start = -1
        // Runs one past the end so that a run reaching the last sample is still closed and added.
        for (index in 0..samples.size) {
            val feasible = index < samples.size && samples[index].positionKnown
            if (feasible && start < 0) start = index
            if (!feasible && start >= 0) {
                add(start until index)
                start = -1
            }
        }
    }

    /**
     * The start is known when the sample before it has a known position, so the run began at a
     * real infeasible date rather than at an unknown one.
     */
    private fun isRunStart(known: List<Boolean>, index: Int) =
        index == 0 || known[index - 1]

    /**
     * This mirrors isRunStart at the run's other end.
     */
    private fun isRunEnd(samples: List<EphemerisSample>, known: List<Boolean>, index: Int) =
        index == samples.lastIndex || known[index + 1]
}
