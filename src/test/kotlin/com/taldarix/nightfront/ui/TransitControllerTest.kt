/*
 * Points user.home at a temporary directory so the observer name set here lands in a fresh
 * preferences file. The test builds a synthetic light curve, normalizes it over the marked transit
 * window and runs runReportWrite into the night's reports folder. It checks that the diagnostics
 * name the written file and that the AED report carries the observer code. user.home is restored
 * in finally.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.processing.ImageGrouping
import com.taldarix.nightfront.processing.TransitCurves
import com.taldarix.nightfront.processing.TransitReports
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TransitControllerTest {
    @Test
    fun `a measured curve's reports are written with the observer code from the settings`() {
        val home = System.getProperty("user.home")
        val tmp = Files.createTempDirectory("transit")
        System.setProperty("user.home", tmp.toString())
        try {
            AppPreferencesStore.setObserverName("ABCD")
            val points = (0 until 30).map { i ->
                val t = 2460000.5 + i * 0.005
                // Points 10 to 19 have 0.99 instead of 1.0, a 1% dip that the window below
                // brackets exactly.
                TransitCurves.CurvePoint(t, t, 1.2, if (i in 10..19) 0.99 else 1.0, 0.002)
            }
            val curve = TransitCurves.LightCurve(points, 30, "WASP-12", true, listOf(TransitCurves.Star("C1")))
            // The window runs from the first to the last dipped point's time.
            val outcome = TransitCurves.normalize(curve, TransitCurves.TransitWindow(points[10].bjdTdb, points[19].bjdTdb))
            val info = TransitReports.AedInfo("", "PixInsight 1.8.9", "WASP-12", "WASP-12b", 1, 60.0, "V", emptyList(), "V", null)
            // The night folder is under Transits in the temporary home. Report names take the
            // "Home" prefix from the ReportRequest.
            val night = tmp.resolve("Transits").resolve("WASP-12b 2026-01-01")
            val out = night.resolve("reports")
            val controller = TransitController()
            runBlocking {
                controller.runReportWrite(
                    night, ReportRequest("fit", "Home"),
                    TransitState.Measured(TransitCurves.Star("WASP-12b"), "WASP-12b", curve, info),
                    ImageGrouping.FitsSet(ImageGrouping.Light(night), emptyList(), emptyList()), out, outcome,
                    TransitReports.Annotations(null, null, null, null),
                )
            }
            // Diagnostics are kept per night folder, so they are read back under the same path
            // passed in.
            val lines = controller.diagnostics.getValue(night)
            // The diagnostic lines are given as the failure message so a failed check shows what
            // was written.
            assertTrue("Wrote Home_ExoClock.txt" in lines, lines.toString())
            assertTrue(Files.readString(out.resolve("Home_AED.txt")).contains("ABCD"), lines.toString())
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
