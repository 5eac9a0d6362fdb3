package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max

/**
 * Scans a window of dates to determine when a target is imageable
 * and finds the year's longest night window.
 */
object FeasibilityFinder {

    /** Computes the night's bounds and totals the hours of the plan built
     *  for that night. A night whose bounds cannot be computed contributes
     *  zero hours instead of failing. */
    internal fun totalFeasibleHours(
        raDeg: Double, decDeg: Double, location: Location, twilight: TwilightType,
        minAltitude: Double, imagingDate: LocalDate, horizonProfile: HorizonProfile?,
    ): Double {
        // Any exception from computing the bounds is swallowed, and that night counts as zero
        // hours.
        val range = runCatching {
            NightWindows.computeNightBounds(imagingDate, location, twilight)
        }.getOrNull() ?: return 0.0
        val plan = NightWindows.buildPlan(raDeg, decDeg, location, range, minAltitude, 180L, horizonProfile)
        var totalSeconds = 0.0
        for (window in plan) {
            // The plan windows are in seconds, given the divide by 3600 below. Their lengths are
            // summed as-is, so overlapping windows would be counted twice.
            totalSeconds += (window.last - window.first)
        }
        return totalSeconds / 3600.0
    }

    /**
     * Samples feasible hours across a date window (default ±182 days every 3 days).
     */
    fun sampleNights(
        raDeg: Double,
        decDeg: Double,
        location: Location,
        twilight: TwilightType,
        minAltitude: Double,
        imagingDate: LocalDate,
        windowDays: Int = 182,
        step: Int = 3,
        horizonProfile: HorizonProfile? = null,
    ): List<EphemerisSample> {
        val samples = ArrayList<EphemerisSample>()
        var offset = -windowDays
        // step must be positive or the loop never ends. The defaults visit offsets -182, -179, …
        // 181, which is 122 samples; +182 itself is skipped.
        while (offset <= windowDays) {
            val date = imagingDate.plusDays(offset.toLong())
            samples.add(
                EphemerisSample(
                    date,
                    totalFeasibleHours(raDeg, decDeg, location, twilight, minAltitude, date, horizonProfile),
                ),
            )
            offset += step
        }
        return samples
    }

    /**
     * Given an ordered list of samples and a minimum threshold, finds a contiguous
     * feasible run. Prefers a recommendation closest to the selected date when it is
     * currently feasible; otherwise falls back to the nearest upcoming feasible span.
     * Returns null when every sample or no sample is feasible.
     */
    fun findFeasibleWindow(
        samples: List<EphemerisSample>,
        minHours: Double,
        selectedDate: LocalDate,
    ): FeasibleWindow? {
        if (samples.isEmpty()) return null
        // The comparison is strict, so a sample exactly at minHours counts as infeasible.
        val feasible = samples.map { it.availableHours > minHours }
        if (feasible.all { it } || feasible.none { it }) return null

        // On a tie in day distance, minBy keeps the earlier sample.
        val centerIndex = samples.indices.minBy { i ->
            abs(ChronoUnit.DAYS.between(samples[i].date, selectedDate))
        }

        // Extend both ways while neighbours stay feasible, yielding the whole contiguous run that
        // contains the centre.
        if (feasible[centerIndex]) {
            var start = centerIndex
            while (start > 0 && feasible[start - 1]) start--
            var end = centerIndex
            while (end < feasible.lastIndex && feasible[end + 1]) end++
            return FeasibleWindow(samples[start].date, samples[end].date, currentlyFeasible = true, startKnown = true, endKnown = true)
        }

        // Only later samples are searched. If no feasible sample follows the centre, the result is
        // null even when an earlier one exists.
        var i = centerIndex
        while (i < feasible.lastIndex && !feasible[i]) i++
        if (!feasible[i]) return null
        val start = i
        while (i < feasible.lastIndex && feasible[i + 1]) i++
        return FeasibleWindow(samples[start].date, samples[i].date, currentlyFeasible = false, startKnown = true, endKnown = true)
    }

    /**
     * Scans the next 365 days in [stepDays] increments and returns the largest
     * usable night duration in hours (the annual peak window length).
     */
    fun maxWindowHours(
        location: Location,
        twilight: TwilightType,
        imagingDate: LocalDate,
        stepDays: Int = 7,
    ): Double {
        var maxSeconds = 0L
        var offset = 0
        // Offsets run 0, 7, … 364 with the default step, which is 53 nights. Nights whose bounds
        // throw are skipped.
        while (offset < 365) {
            val date = imagingDate.plusDays(offset.toLong())
            val bounds = runCatching {
                NightWindows.computeNightBounds(date, location, twilight)
            }.getOrNull()
            if (bounds != null) {
                maxSeconds = max(maxSeconds, bounds.last - bounds.first)
            }
            offset += stepDays
        }
        return maxSeconds / 3600.0
    }
}
