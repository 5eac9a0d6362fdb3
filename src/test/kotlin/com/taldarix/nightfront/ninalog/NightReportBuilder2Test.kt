/*
 * Checks that a parsed night log measured against its plan yields one scorecard, and that the same
 * scorecard feeds NightPlanBuilder's timeline for that night. Two 300-second Ha exposures are
 * logged against a plan for three, so planned light is 3 × 300 = 900 s and actual light is 2 × 300
 * = 600 s. A fixed NightResolver gives every date darkness from 21:30 to 04:30 the next day, and
 * both exposures fall inside that window.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NightReportBuilder2Test {
    private val night = LocalDate.of(2026, 7, 21)
    private val exposure = "Category: Camera, Item: TakeExposure, ExposureTime 300, ImageType LIGHT, Filter: Ha"

    private fun run(time: String, verb: String) = "2026-07-21T$time.0000|INFO|SequenceItem.cs|Run|1|$verb $exposure"

    /**
     * Stub resolver: darkness for any date runs from 21:30 to 04:30 the next morning, and the
     * other two fields are null.
     */
    private val darkness = object : NightResolver {
        override fun findNight(date: LocalDate) =
            NightDarkness(date.atTime(21, 30), date.plusDays(1).atTime(4, 30), null, null)
    }

    @Test
    fun `a night's log against its plan gives the scorecard and the timeline of the night`() {
        val log = createTempDirectory("nina").resolve("20260721-215000-3.1.2.9001.log")
        log.writeText(
            listOf(
                "---------- 2026-07-21T21:50:00 ----------",
                run("22:00:00", "Starting"), run("22:05:00", "Finishing"),
                run("22:06:00", "Starting"), run("22:11:00", "Finishing"),
            ).joinToString("\n"),
        )
        val parsed = LogReader.loadFromPaths(listOf(log), null)
        val plan = NightPlan(
            night, "TargetsForTonight_2026-07-21.json", PlanSource.entries.first(), LocalDateTime.of(2026, 7, 21, 20, 0),
            listOf(PlannedFrames(null, "Ha", 300.0, 3)),
        )

        val card = NightReportBuilder2.buildNights(parsed, listOf(plan), darkness, FractionRange.noOp, emptyMap()).single()

        assertEquals(NightOutcome.IMAGED, card.coverage)
        assertEquals(900.0, card.plannedLightSec)
        assertEquals(600.0, card.actualLightSec)
        val row = card.rows.single()
        assertEquals(3, row.planned?.count)
        assertEquals(2, row.actual.count)
        assertNull(row.note)
        assertEquals("from TargetsForTonight_2026-07-21.json", NightReportBuilder2.describeSource(card))

        val timeline = NightPlanBuilder.buildDayPlans(
            parsed, listOf(card), emptyMap(), null, FractionRange.noOp, null, null, 0,
        ).getValue(night)
        assertEquals(600.0, timeline.lightExposureSec)
        assertEquals(600.0, timeline.totals[ActivityType.LIGHT])
        // Only the first two segments are checked: an unattributed segment comes before the light
        // segment that starts at 22:00.
        assertEquals(listOf(ActivityType.UNATTRIBUTED, ActivityType.LIGHT), timeline.segments.take(2).map { it.activity })
    }
}
