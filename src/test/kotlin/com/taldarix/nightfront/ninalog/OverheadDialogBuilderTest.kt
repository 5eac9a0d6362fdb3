/*
 * Follows an analysed night into the overheads dialog. NightReportBuilder3 builds a snapshot from
 * one log with one light frame, and OverheadDialogBuilder turns it into a model.
 * ReductionsOverview and AutofocusPresenter then render their pages from that model. A second test
 * checks NightSelection's caption, which is given only when fewer nights were kept than were asked
 * for.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OverheadDialogBuilderTest {
    private val exposure = "Category: Camera, Item: TakeExposure, ExposureTime 300, ImageType LIGHT, Filter: Ha"
    private fun run(time: String, verb: String) = "2026-07-21T$time.0000|INFO|SequenceItem.cs|Run|1|$verb $exposure"

    @Test
    fun `an analysed night's overheads feed the Overheads and Autofocus pages`() {
        val log = createTempDirectory("nina").resolve("20260721-215000-3.1.2.9001.log")
        log.writeText(listOf("---------- 2026-07-21T21:50:00 ----------", run("22:00:00", "Starting"), run("22:05:00", "Finishing"))
            .joinToString("\n"))
        val request = LogAnalysisRequest(listOf(log), emptyList(), Location(45.0, 7.0), TwilightType.ASTRONOMICAL,
            ZoneOffset.UTC, OverheadCurrentValues(1.0, 2.0, 0.5, 3.0), null)
        val snapshot = NightReportBuilder3.buildReport(request, time = LocalDateTime.of(2026, 7, 22, 12, 0))

        val model = OverheadDialogBuilder.build(snapshot)

        assertEquals("1 imaging night: 2026-07-21.", model.summary.first())
        assertEquals(listOf(LocalDate.of(2026, 7, 21)), model.scorecards.map { it.night })
        // Too few samples: a setting with no recommendation is greyed and offers no Apply.
        assertTrue(model.settings.rows.isNotEmpty())
        assertTrue(model.settings.rows.all { it.style == RowStyle.GREYED && it.apply == null })
        assertEquals("No rule fired on these logs.", ReductionsOverview.forOverheads(model).emptyText)

        // With a model and a null second argument, the view has switches and no message, and its
        // footnote names the offsets file passed in; with no model at all, present returns a
        // message instead.
        val view = AutofocusPresenter.present(model, null, "rig.filter-offsets.json")
        assertNull(view.message)
        assertNotNull(view.switches)
        assertEquals("The NightFront plugin's measured filter offsets appear here once it has written rig.filter-offsets.json.", view.footnote)
        assertNotNull(AutofocusPresenter.present(null, null, null).message)
    }

    @Test
    fun `the night caption tells when fewer nights were kept than requested`() {
        // Keeping 3 of 7 requested nights gives a caption naming both counts; keeping all 7 of 7
        // gives null.
        assertEquals("From 3 of 7 nights (the 7 most recent nights).", NightSelection.caption(NightSelection.default, 7, 3, false))
        assertNull(NightSelection.caption(NightSelection.default, 7, 7, false))
    }
}
