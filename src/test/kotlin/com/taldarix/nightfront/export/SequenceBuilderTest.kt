/*
 * Builds an acquisition sequence JSON tree from a one-target schedule and walks it. The root,
 * named TargetsForTonight, holds one container per target, and inside that container a loop item
 * holds the exposures. The slots are laid end to end from t0: a 60 s slew, a 900 s imaging slot of
 * three 300 s subs, a 30 s dither and one more 300 s sub, all inside the session's single dark
 * interval. The same call with no filter definitions must throw.
 */
package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.ImagingBlock
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.ScheduleSlot
import com.taldarix.nightfront.model.SlotType
import com.taldarix.nightfront.model.Target
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SequenceBuilderTest {
    private val t0 = 1_768_500_000L
    private val plan = FilterPlan(FilterType("L"), 3600, 300, 100, 10)
    private val target = Target(DeepSkyObject("M", 42, "M42", 83.8, -5.4, "Neb", 4.0, 60.0), listOf(plan), targetId = "m42")
    /**
     * The dark interval runs from 100 s before t0 to 10 000 s after it, covering all four slots,
     * which end at t0 + 1290.
     */
    private val session = ImagingSession(LocalDate.of(2026, 1, 15), Location(48.0, 11.0), listOf(target), OptimizationCriteria(), emptyList(), listOf(t0 - 100..t0 + 10_000))
    private val schedule = Schedule(listOf(
        ScheduleSlot(SlotType.SLEW, target, null, t0, 60),
        ScheduleSlot(SlotType.IMAGING, target, ImagingBlock(target, plan, 0), t0 + 60, 900, numSubframes = 3),
        ScheduleSlot(SlotType.DITHER, target, null, t0 + 960, 30),
        ScheduleSlot(SlotType.IMAGING, target, ImagingBlock(target, plan, 0), t0 + 990, 300, numSubframes = 1),
    ))

    /**
     * Child lists are stored as an Items object wrapping a $values array, so both levels are
     * unwrapped here.
     */
    private fun JsonObject.items() = (this["Items"] as JsonObject)["\$values"] as JsonArray
    private fun JsonObject.name() = this["Name"]?.jsonPrimitive?.content

    @Test
    fun `a night's lock run becomes a target container whose loop takes its exposures between dithers`() {
        val root = buildNinaSequence(schedule, session, 0, listOf(target), listOf(FilterDefinition("L", FilterRole.LUMINANCE, null)), null, ExportSettings(), CameraControls())
        assertEquals("TargetsForTonight", root.name())
        val node = root.items().single() as JsonObject
        assertEquals("M42", node.name())
        val loop = node.items().map { it as JsonObject }.single { it.name() == "Targets_For_Tonight" }
        // The first loop item is named after the first imaging slot, 3x300s; the other three items
        // have no Name.
        assertEquals(listOf("3x300s", null, null, null), loop.items().map { (it as JsonObject).name() })
        // The $type is an assembly-qualified name; cutting at the first comma and then after the
        // last dot leaves the short type name.
        assertEquals(listOf("SwitchFilter", "TakeExposure"), loop.items().drop(2).map { (it as JsonObject)["\$type"]!!.jsonPrimitive.content.substringBefore(',').substringAfterLast('.') })

        // A filter the rig's registry does not list stops the export.
        assertFailsWith<IllegalStateException> {
            // No FilterDefinition lists L here.
            buildNinaSequence(schedule, session, 0, listOf(target), emptyList(), null, ExportSettings(), CameraControls())
        }
    }
}
