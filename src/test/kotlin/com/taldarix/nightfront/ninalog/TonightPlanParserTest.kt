/*
 * Checks TonightPlanParser on a NINA sequence export. The night date and the plan type both come
 * from the file name, and createPlan walks the JSON containers to count light frames and read the
 * site fields. The sample has one target container with a three-iteration loop condition and a
 * time condition. Its items are a switch to Ha, a 300 s light exposure, a $ref back to that
 * exposure, and a 10 s dark.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TonightPlanParserTest {
    private val plan = """
        {"${'$'}id": "1", "${'$'}type": "NINA.Sequencer.Container.SequenceRootContainer, NINA.Sequencer",
         "NightFrontSiteLatitude": 52.1, "NightFrontSiteLongitude": 4.3, "NightFrontSiteId": "home",
         "Items": {"${'$'}id": "2", "${'$'}values": [
           {"${'$'}id": "3", "${'$'}type": "NINA.Sequencer.Container.DeepSkyObjectContainer, NINA.Sequencer",
            "Target": {"${'$'}id": "4", "TargetName": "M31"},
            "Conditions": {"${'$'}id": "5", "${'$'}values": [
              {"${'$'}id": "6", "${'$'}type": "NINA.Sequencer.Conditions.LoopCondition, NINA.Sequencer", "Iterations": 3},
              {"${'$'}id": "7", "${'$'}type": "NINA.Sequencer.Conditions.TimeCondition, NINA.Sequencer", "Hours": 23, "Minutes": 30}]},
            "Items": {"${'$'}id": "8", "${'$'}values": [
              {"${'$'}id": "9", "${'$'}type": "NINA.Sequencer.SequenceItem.FilterWheel.SwitchFilter, NINA.Sequencer",
               "Filter": {"${'$'}id": "10", "_name": "Ha"}},
              {"${'$'}id": "11", "${'$'}type": "NINA.Sequencer.SequenceItem.Imaging.TakeExposure, NINA.Sequencer",
               "ExposureTime": 300, "ImageType": "LIGHT"},
              {"${'$'}ref": "11"},
              {"${'$'}id": "12", "${'$'}type": "NINA.Sequencer.SequenceItem.Imaging.TakeExposure, NINA.Sequencer",
               "ExposureTime": 10, "ImageType": "DARK"}]}}]}}
    """.trimIndent()

    @Test
    fun `an exported plan counts its light frames per target, filter and exposure, loops included`() {
        val name = "TargetsForTonight_2026-07-21.json"
        val night = TonightPlanParser.parseTargetDate(name, null)!!
        assertEquals(LocalDate.of(2026, 7, 21), night)
        // A byte-order mark is put before the JSON, so the parse has to get past it.
        val parsed = TonightPlanParser.createPlan(night, name, TonightPlanParser.detectPlanType(name), null, "\uFEFF" + plan)

        assertEquals(PlanSource.EXPORTED_PLAN, parsed.kind)
        // Six frames: the exposure and its $ref count once each per pass, and the loop makes three
        // passes, 2 × 3 = 6; the dark exposure is not counted.
        assertEquals(listOf(PlannedFrames("M31", "Ha", 300.0, 6)), parsed.frames)
        val container = parsed.containers!!.single()
        assertEquals("M31", container.target)
        // The container end comes from the TimeCondition's Hours and Minutes, 23 and 30.
        assertEquals(LocalTime.of(23, 30), container.end)
        assertEquals(PlanSiteStamp(52.1, 4.3, "home", null), parsed.site)
        assertEquals(PlanSource.PLUGIN_PLAN, TonightPlanParser.detectPlanType("NightFrontPlan.json"))
        // A latitude of 95 lies beyond ±90, and no site is returned.
        assertNull(TonightPlanParser.parseSiteInfo("""{"NightFrontSiteLatitude": 95, "NightFrontSiteLongitude": 4}"""))
    }
}
