/*
 * Checks MeasurementPlanner end to end. plan filters candidates by whether they are present and
 * whether they are online, and buildRows then joins a run's results back onto every candidate.
 * Each candidate gets one row, holding either its measurement or a status saying why it has none.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class MeasurementPlannerTest {
    /**
     * Of the four candidates, the predicates below make "gone" absent and "away" offline, so only
     * a and b are left to measure.
     */
    private val frames = listOf("a", "b", "gone", "away").map {
        MeasurementPlanner.Candidate(Path.of("/lights/$it.fit"), "L", Instant.EPOCH, null)
    }

    @Test
    fun `a run measures present local frames and its table becomes one row each`() {
        val plan = MeasurementPlanner.plan(
            frames, PixelSource.CALIBRATED_RGB, null,
            isFramePresent = { !it.toString().contains("gone") }, isOffline = { it.toString().contains("away") },
        )
        assertEquals(listOf("a.fit", "b.fit"), plan.toMeasure.map { it.fileName.toString() })
        // The result holds a measurement for a.fit only, given by its path as a string, so b.fit
        // is planned but gets no match.
        val result = MeasurementRunResult(1, "s", "f", 31, listOf(FrameMeasurement("/lights/a.fit", starCount = 900)))
        val rows = MeasurementPlanner.buildRows(plan, result)
        assertEquals(900, rows[0].measurement?.starCount)
        // A planned frame that the result leaves out becomes Unmeasured, not Missing. Missing and
        // Offline come from the plan's predicates, and the rows keep the candidates' order.
        assertEquals(MeasurementPlanner.FrameStatus.Unmeasured("PixInsight could not measure it"), rows[1].status)
        assertEquals(MeasurementPlanner.FrameStatus.Missing, rows[2].status)
        assertEquals(MeasurementPlanner.FrameStatus.Offline, rows[3].status)

        // A table of the wrong width is not read by position.
        val wrongWidth = MeasurementPlanner.buildRows(plan, result.copy(columnCount = 30))
        // Even a.fit, which the result does measure, loses its measurement once columnCount is
        // changed from 31 to 30.
        assertIs<MeasurementPlanner.FrameStatus.Unmeasured>(wrongWidth[0].status)
    }
}
