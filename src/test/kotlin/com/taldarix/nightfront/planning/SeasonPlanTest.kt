/*
 * Runs SeasonalGaRunner over a seven-night horizon from 10 January at latitude 50° with two
 * targets, one at declination +85 and one at -80. A short run of 3 generations of 8 plans with a
 * fixed seed keeps the result repeatable. Only the time allocated to each target is checked.
 */
package com.taldarix.nightfront.planning

import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.planning.allocation.SeasonalGaRunner
import com.taldarix.rng.SeededRng
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A week of winter nights planned for a circumpolar target and one that never rises. */
class SeasonPlanTest {
    /**
     * Each target asks for 3600 s of L in 300 s subframes, 12 planned, so the two targets differ
     * only in name and declination.
     */
    private fun target(name: String, decDeg: Double) =
        Target(DeepSkyObject("T", 1, name, 40.0, decDeg, "field", 2.0, 60.0),
            listOf(FilterPlan(FilterType("L"), 3600, 300, 0, 10, plannedSubframes = 12)))

    @Test
    fun `the season plan gives nights to the target that rises and none to the one that never does`() {
        val up = target("Polar field", 85.0)
        // At latitude 50° a declination of -80 peaks at 90 − 50 − 80 = -40°, so this target is
        // never above the horizon.
        val down = target("Southern field", -80.0)
        val horizon = SeasonalHorizon(
            LocalDate.of(2026, 1, 10), 7, Location(50.0, 10.0, timezoneId = "UTC"), TwilightType.ASTRONOMICAL,
            30.0, 0.0, listOf(up, down), SiteClimateProfile(50.0, 10.0, List(12) { 0.5 }, fetchedAtEpochSec = 0L),
            0.8, emptyMap(), null, emptyList(), emptyList(),
        )
        val plan = SeasonalGaRunner(horizon).run(generations = 3, populationSize = 8, rng = SeededRng(7L)).plan
        assertTrue(plan.allocatedSec(up) > 0.0)
        assertEquals(0.0, plan.allocatedSec(down))
    }
}
