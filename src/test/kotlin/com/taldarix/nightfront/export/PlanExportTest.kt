/*
 * Checks that buildSchedule tallies a lock run's imaging slots against the filter plans of an
 * exposure cycle, and that buildExport and describeSequence render that cycle. The cycle has two L
 * units with different exposure lengths and one Ha unit, matched in order to three FilterPlans, so
 * the tally must keep the two L plans apart. A plan newly built with the same values as plans[0]
 * is still not treated as one of the cycle's plans.
 */
package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.CycleUnit
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.ExposureCycle
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingBlock
import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PlanExportTest {
    private val l = FilterType("L")
    private val ha = FilterType("Ha")
    /**
     * The first unit's trailing 2 shows up in describeSequence as a second "L 60 s" after the Ha
     * unit.
     */
    private val cycle = ExposureCycle(listOf(CycleUnit(l, 60, 100, 10, null, 2), CycleUnit(l, 300, 100, 10, null, 1), CycleUnit(ha, 300, 200, 10, null, 1)))
    private val plans = listOf(FilterPlan(l, 3600, 60, 100, 10), FilterPlan(l, 3600, 300, 100, 10), FilterPlan(ha, 3600, 300, 200, 10))
    private val target = Target(DeepSkyObject("M", 42, "M42", 83.8, -5.4, "Neb", 4.0, 60.0), plans, targetId = "m42")

    /**
     * Every slot lasts 600 s; only slots given a plan carry an imaging block and a subframe count.
     */
    private fun slot(type: SlotType, start: Long, plan: FilterPlan? = null, subs: Int = 0) =
        ScheduleSlot(type, target, plan?.let { ImagingBlock(target, it, 0) }, start, 600, numSubframes = subs)

    @Test
    fun `a run's imaging slots are counted on their filter plans and exported from its first imaging phase`() {
        // The run starts at 1000, the first imaging slot, after a slew at 900.
        val run = LockRun(target, listOf(slot(SlotType.SLEW, 900), slot(SlotType.IMAGING, 1000, plans[0], 5), slot(SlotType.DITHER, 1600), slot(SlotType.IMAGING, 1700, plans[2], 2)), 1000)
        // The phase function divides the time by 1000, so a run starting at 1000 begins in phase
        // 1.
        val schedule = buildSchedule(cycle, plans, run) { it / 1000 }!!
        // 5 subs for L 60 s, none for L 300 s and 2 for Ha, each at its plan's index.
        assertEquals(listOf(5, 0, 2), schedule.planned.toList())
        assertEquals(1L, schedule.startPhase)
        val json = buildExport(schedule, target)
        assertEquals("m42", json["TargetId"]!!.jsonPrimitive.content)
        assertEquals(listOf("L", "L", "Ha"), (json["Units"] as JsonArray).map { (it as kotlinx.serialization.json.JsonObject)["Filter"]!!.jsonPrimitive.content })
        assertEquals("L 60 s, L 300 s, Ha, L 60 s", describeSequence(cycle))

        // A plan that is not the cycle's, or a run with no imaging, exports nothing.
        val stranger = FilterPlan(l, 3600, 60, 100, 10)
        assertNull(buildSchedule(cycle, plans, LockRun(target, listOf(slot(SlotType.IMAGING, 1000, stranger, 5)), 1000)) { 0 })
        // A run with no imaging slot exports nothing either.
        assertNull(buildSchedule(cycle, plans, LockRun(target, listOf(slot(SlotType.SLEW, 900)), 900)) { 0 })
    }
}
