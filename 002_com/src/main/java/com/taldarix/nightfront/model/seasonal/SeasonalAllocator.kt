package com.taldarix.nightfront.model.seasonal

import com.taldarix.nightfront.climate.DarknessCalculator
import java.time.YearMonth

/**
 * Summarizes [plan] per calendar month: nights in the horizon, ideal and
 * climate-expected imaging seconds, and seconds allocated to targets.
 *
 * Reads [SeasonalPlan.allocations] and [SeasonalPlan.horizon] only.
 */
fun allocate(plan: SeasonalPlan): List<MonthlySummary> {
    /** Mutable accumulator used while iterating dates. */
    data class Accum(
        var days: Int = 0,
        var idealSec: Double = 0.0,
        var expectedSec: Double = 0.0,
    )

    val horizon = plan.horizon

    // Group dates by year-month, preserving chronological order.
    val monthAccums = LinkedHashMap<YearMonth, Accum>()
    // When nights is zero or negative, no month is added and the result is empty, even if
    // allocations exist.
    for (i in 0 until horizon.nights) {
        val date = horizon.startDate.plusDays(i.toLong())
        val ym = YearMonth.from(date)
        // A horizon crossing months splits its nights. For example, Jan 30 with 4 nights gives
        // January 2 nights and February 2 nights.
        val accum = monthAccums.getOrPut(ym) { Accum() }
        accum.days++
        accum.idealSec += DarknessCalculator.getNightSeconds(
            date, horizon.location, horizon.twilightType,
        )
        accum.expectedSec += DarknessCalculator.getMonthScaledNight(
            date, horizon.location, horizon.twilightType, horizon.climateProfile,
        )
    }

    // Bucket allocations by month.
    val allocationsByMonth = LinkedHashMap<YearMonth, MutableList<SeasonalAllocation>>()
    // Allocations in months outside the horizon are bucketed here but never reported. The output
    // lists only months present in monthAccums.
    for (allocation in plan.allocations) {
        val ym = YearMonth.from(allocation.night)
        allocationsByMonth.getOrPut(ym) { mutableListOf() }.add(allocation)
    }

    // Per-month total allocated seconds (any night in that month).
    val allocatedByMonth = allocationsByMonth.mapValues { (_, items) ->
        items.sumOf { it.allocatedSec }
    }

    // A month with no allocations reports a projected total of 0.0 rather than being omitted.
    return monthAccums.entries.sortedBy { it.key }
        .map { (ym, accum) ->
            MonthlySummary(
                month = ym,
                nights = accum.days,
                idealImagingSec = accum.idealSec,
                expectedImagingSec = accum.expectedSec,
                projectedTotalSec = allocatedByMonth[ym] ?: 0.0,
            )
        }
}
