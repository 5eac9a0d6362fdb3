/*
 * Builds a two-target session in code, solves it with SessionPlanner under one fixed seed and
 * formats the result with PlanReport. Solving once single-threaded and once with parallel set, the
 * test expects reports that match line for line after the header. It also reads the utilization
 * statistics block, one line per generation, and checks each median against its best and worst.
 */
package com.taldarix.nightfront.replication

import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.scheduler.SessionPlanner
import com.taldarix.rng.SeededRng
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The replication's solve report: one seed solved single- and multi-threaded, as Replicator solves it. */
class PlanReportTest {
    private val site = Location(50.0, 10.0, timezoneId = "UTC")
    private val date = LocalDate.of(2026, 1, 15)
    private val night = TwilightCalculator.nightSpan(date, site, TwilightType.ASTRONOMICAL)
    /**
     * Each filter wants 3600 s at 300 s frames, and plannedSubframes 12 equals 3600 / 300.
     */
    private fun plan(filter: String) = FilterPlan(FilterType(filter), 3600, 300, 0, 10, plannedSubframes = 12)
    private val targets = listOf(
        Target(DeepSkyObject("HIP", 11767, "Polar field", 37.95, 85.0, "field", 2.0, 60.0), listOf(plan("L"), plan("R"))),
        Target(DeepSkyObject("NGC", 7000, "North America", 314.7, 44.3, "neb", 4.0, 120.0), listOf(plan("Ha"))),
    )
    private val session = ImagingSession(
        date, site, targets, OptimizationCriteria(),
        (night.first..night.last step 3600L).map { ForecastSlot(it, 0, 4, 4, 5) },
        listOf(night),
    )

    /**
     * The three header lines name the thread mode, so they differ between runs and are dropped
     * before comparing.
     */
    private fun report(threads: Boolean): String = PlanReport.formatResult(
        listOf("fixture: test", "path: test", "threads: ${if (threads) "MT" else "ST"}"),
        SessionPlanner(session).plan(
            generations = 4, population = 10, parallel = threads, warmStartBias = 0.5, rng = SeededRng(20260929),
        ),
    )

    @Test
    fun `one seed gives the same report single- and multi-threaded, with best, mean, median, worst per generation`() {
        val single = report(false)
        assertEquals(single.lines().drop(3), report(true).lines().drop(3))
        assertTrue("generationsCompleted: 4" in single.lines())
        // Skips to the statistics block, whose header gives the generation count, with one line
        // per generation after it.
        val stats = single.lines().dropWhile { !it.startsWith("utilizationStats: ") }
        assertEquals("utilizationStats: 4 generations", stats.first())
        stats.drop(1).take(4).forEach { line ->
            val (best, _, median, worst) = line.trim().split(" ").map { it.substringAfter('/').toDouble() }
            // The median must lie from worst to best, which also needs worst not above best, or
            // the range is empty and the check fails.
            assertTrue(median in worst..best, line)
        }
        assertTrue(single.lines().any { it.startsWith("entry 0: utilization=") })
    }
}
