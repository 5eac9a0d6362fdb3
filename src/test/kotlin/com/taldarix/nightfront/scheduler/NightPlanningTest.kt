/*
 * Exercises the scheduler on one site and night, mostly over a target at declination 85°, which at
 * latitude 50° never sets. A shared session builder fills the night with identical hourly forecast
 * slots and lets each test add targets, switched-off names, reservations or criteria. The tests
 * cover the genetic optimizer, the path taken when nothing can be imaged, ManualPlanCompiler
 * filling blocks, autofocus before filter changes, meridian flips, every registered plan strategy,
 * the feasibility report and picking an entry from a Pareto front.
 */
package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.compile.BlockWarning
import com.taldarix.nightfront.compile.ManualPlanCompiler
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.planning.generation.NameOrdering
import com.taldarix.nightfront.planning.generation.PlanGenerationContext
import com.taldarix.nightfront.planning.generation.StrategyRegistry
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A night over a circumpolar target, planned the ways the program plans it. */
class NightPlanningTest {
    private val site = Location(50.0, 10.0, timezoneId = "UTC")
    private val date = LocalDate.of(2026, 1, 15)
    /**
     * nightSpan gives the astronomical night as a range of epoch seconds, whose first and last
     * bound the slot grid and the checks.
     */
    private val night = TwilightCalculator.nightSpan(date, site, TwilightType.ASTRONOMICAL)
    private val polaris = Target(DeepSkyObject("HIP", 11767, "Polar field", 37.95, 85.0, "field", 2.0, 60.0), listOf(plan("L")))

    /**
     * Each filter wants 3600 s at 300 s frames with twelve planned subframes, the count most tests
     * expect to see imaged.
     */
    private fun plan(filter: String) = FilterPlan(FilterType(filter), 3600, 300, 0, 10, plannedSubframes = 12)

    /**
     * switchedOff is handed over as lockedTargetIds, and one test passes the filter name L in it.
     */
    private fun session(
        targets: List<Target> = listOf(polaris),
        switchedOff: Set<String> = emptySet(),
        reservations: List<Reservation> = emptyList(),
        criteria: OptimizationCriteria = OptimizationCriteria(),
    ) = ImagingSession(
        date, site, targets, criteria,
        (night.first..night.last step 3600L).map { ForecastSlot(it, 0, 4, 4, 5) },
        listOf(night), reservations = reservations, lockedTargetIds = switchedOff,
    )

    /**
     * Frame counts and time bounds are taken from IMAGING slots only.
     */
    private fun imaging(schedule: Schedule) = schedule.slots.filter { it.type == SlotType.IMAGING }

    @Test
    fun `the optimizer plans the target's frames inside the night`() {
        val result = SessionPlanner(session()).plan(generations = 3, population = 8)
        assertTrue(result.paretoFront.isNotEmpty())
        val frames = imaging(result.paretoFront.first().schedule)
        // 3600 s wanted at 300 s a frame: twelve frames, all inside the dark range.
        assertEquals(12, frames.sumOf { it.numSubframes })
        // The <= lets a frame end exactly at the night's last second.
        assertTrue(frames.all { it.startEpochSec >= night.first && it.endEpochSec <= night.last })
    }

    @Test
    fun `a night with every filter switched off is planned without the optimizer around its reservation`() {
        // The reservation starts four hours into the night and lasts one hour.
        val start = night.first + 4 * 3600L
        val reservation = Reservation("r1", "transit", "p1", polaris, start, start + 3600L, allowsMeridianFlip = true)
        // With L switched off nothing remains to image, and plan() is expected to return a single
        // front entry holding only the reservation.
        val result = SessionPlanner(session(switchedOff = setOf("L"), reservations = listOf(reservation))).plan()
        val slots = result.paretoFront.single().schedule.slots
        assertTrue(imaging(result.paretoFront.single().schedule).isEmpty())
        val reserved = slots.single { it.type == SlotType.RESERVED }
        // The reserved slot keeps the reservation's own end time.
        assertEquals(start + 3600L, reserved.endEpochSec)
    }

    @Test
    fun `a manual block is filled with the target's frames and a block for an unknown target is refused`() {
        val s = session()
        // Block a runs two hours from hour two; block b follows for one hour but names a target
        // not in the session.
        val start = night.first + 2 * 3600L
        val blocks = listOf(
            ManualBlock("a", polaris.displayName, null, start, 7200L),
            ManualBlock("b", "nobody", null, start + 7200L, 3600L),
        )
        val compiled = ManualPlanCompiler.compile(ManualPlan(blocks), s, ScheduleDecoder.buildBins(s), emptySet())
        val frames = imaging(compiled.schedule)
        // Two hours hold 24 frames of 300 s, but the target wants only twelve, so twelve are
        // emitted.
        assertEquals(12, compiled.diagnostics.getValue("a").framesEmitted)
        assertTrue(frames.all { it.startEpochSec >= start && it.endEpochSec <= start + 7200L })
        // The unknown target yields exactly one warning in its diagnostics rather than an
        // exception.
        assertEquals(listOf(BlockWarning.UNKNOWN_TARGET), compiled.diagnostics.getValue("b").warnings)
    }

    @Test
    fun `a filter change is focused first when the criteria ask for it`() {
        // Two filters of twelve frames each force at least one filter change inside the block.
        val two = polaris.copy(filters = listOf(plan("L"), plan("R")))
        val s = session(listOf(two), criteria = OptimizationCriteria(autofocusOnFilterChange = true, minExposuresBeforeFilterChange = 3))
        val start = night.first + 3600L
        val compiled = ManualPlanCompiler.compile(ManualPlan(listOf(ManualBlock("a", two.displayName, null, start, 4 * 3600L))), s, ScheduleDecoder.buildBins(s), emptySet())
        val slots = compiled.schedule.slots
        // An index counts as a change when the nearest earlier IMAGING slot has a different block.
        val changes = slots.indices.filter { i ->
            slots[i].type == SlotType.IMAGING &&
                slots.subList(0, i).lastOrNull { it.type == SlotType.IMAGING }?.let { it.block != slots[i].block } == true
        }
        assertTrue(changes.isNotEmpty())
        // Every change has an earlier imaging slot, so it - 1 is in range, and that slot just
        // before it must be AUTOFOCUS.
        assertTrue(changes.all { slots[it - 1].type == SlotType.AUTOFOCUS })
        // Four hours fit both filters' twelve frames, 24 in all.
        assertEquals(24, imaging(compiled.schedule).sumOf { it.numSubframes })
    }

    @Test
    fun `no exposure crosses the meridian, the flip comes first`() {
        val s = session()
        val bins = ScheduleDecoder.buildBins(s)
        // Meridian time is read against the first bin; the !! fails the test if none is found.
        val transit = ScheduleDecoder.timeToMeridian(polaris, bins.first())!!
        assertTrue(transit in night)
        // If clamping moves the start to the night's start, transit still falls within the block's
        // first 3000 s, so the two-hour block always spans it.
        val start = maxOf(night.first, transit - 3000L)
        val compiled = ManualPlanCompiler.compile(ManualPlan(listOf(ManualBlock("a", polaris.displayName, null, start, 7200L))), s, bins, emptySet())
        val slots = compiled.schedule.slots
        assertEquals(1, slots.count { it.type == SlotType.MERIDIAN_FLIP })
        // No frame may start before transit and end after it; touching the transit at either end
        // is allowed.
        assertTrue(imaging(compiled.schedule).none { it.startEpochSec < transit && transit < it.endEpochSec })
    }

    @Test
    fun `every strategy of the comparison plans the same night into blocks that compile to the wanted frames`() {
        val s = session()
        val bins = ScheduleDecoder.buildBins(s)
        // orderByNames turns the session's target priority order into the ordering handed to the
        // strategies.
        val context = PlanGenerationContext(s, bins, NameOrdering.orderByNames(s.targetPriorityOrder))
        // Pins the registry's keys and their order, so adding, renaming or reordering a strategy
        // fails here.
        assertEquals(listOf("greedy-priority", "proportional", "dispatch"), StrategyRegistry.strategies.map { it.key })
        for (strategy in StrategyRegistry.strategies) {
            val plan = strategy.generate(context)
            assertTrue(plan.blocks.isNotEmpty(), strategy.key)
            val compiled = ManualPlanCompiler.compile(plan, s, bins, emptySet())
            // Each strategy's plan, once compiled, must give exactly the twelve wanted frames.
            assertEquals(12, imaging(compiled.schedule).sumOf { it.numSubframes }, strategy.key)
        }
    }

    @Test
    fun `the feasibility report tells a visible target from one that never rises and one with nothing wanted`() {
        // Declination -80° peaks below the horizon at latitude +50°, and its L demand is real, so
        // altitude alone stops it.
        val south = Target(DeepSkyObject("NGC", 1, "South", 90.0, -80.0, "field", 8.0, 10.0), listOf(plan("L")))
        // Same sky position as the polar field but a filter wanting 0 s, so only missing demand
        // can skip it.
        val done = Target(DeepSkyObject("NGC", 2, "Done", 37.95, 85.0, "field", 8.0, 10.0), listOf(FilterPlan(FilterType("Ha"), 0, 300, 0, 10)))
        val report = FeasibilityCalculator.evaluate(session(listOf(polaris, south, done)))
        // Targets come back in the order they were given to the session.
        val (visible, never, nothing) = report.targets
        assertTrue(visible.filters.single().totalSlots() > 0)
        assertEquals(SkipReason.ALTITUDE, never.filters.single().dominantStatus())
        assertEquals(SkipReason.NO_DEMAND, nothing.filters.single().dominantStatus())
        assertTrue(visible !in report.targetsWithoutDemand() && nothing in report.targetsWithoutDemand())
    }

    @Test
    fun `picking from the front follows the chosen axis and otherwise the most balanced entry`() {
        val empty = Schedule(emptyList())
        // Entry 0 is best on the first number, entry 2 on the second, and entry 1 is the only one
        // above 0.5 on both.
        val front = listOf(
            ParetoEntry(0.9, 0.1, empty, 0.0),
            ParetoEntry(0.6, 0.7, empty, 0.0),
            ParetoEntry(0.2, 0.95, empty, 0.0),
        )
        assertEquals(front[2], select(front, null, SelectionMode.MAX_QUALITY))
        assertEquals(front[0], select(front, null, SelectionMode.MAX_UTILIZATION))
        assertEquals(front[1], select(front, null))
        // An empty front gives null rather than an exception.
        assertEquals(null, select(emptyList(), null))
    }
}
