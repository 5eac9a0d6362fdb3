/*
 * Tests the transits section in two scenarios on a temporary rig tree. In the first, a transit
 * folder built by hand holds a photometry run, which is read as a light curve and written out as
 * reports. In the second, lights are routed from intake by a reservation into a transit folder and
 * listed, and Calibrate refuses to run because no executable is set. Each test points user.home at
 * its temp folder and restores it in finally, so home-relative paths stay inside the tree even
 * when an assertion fails.
 */
package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.processing.CalibrationPlanner
import com.taldarix.nightfront.processing.ImportStaging
import com.taldarix.nightfront.processing.InboxRouting
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.TargetRanking
import com.taldarix.nightfront.processing.TransitAudit
import com.taldarix.nightfront.processing.TransitFolderRecord
import com.taldarix.nightfront.processing.TransitPhotometryRecord
import com.taldarix.nightfront.processing.TransitWindows
import com.taldarix.nightfront.ui.TransitController
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TransitsSectionTest {
    @Test
    fun `a rig's transit is listed, its AperturePhotometry run read as a light curve and its reports written`() = runBlocking {
        val home = System.getProperty("user.home")
        val root = Files.createTempDirectory("rigs")
        System.setProperty("user.home", root.toString())
        try {
            val rig = Files.createDirectories(root.resolve("Rig A"))
            val start = Instant.parse("2026-01-01T20:00:00Z")
            val night = CalibrationPlanner.sessionDate(start, ZoneOffset.UTC)!!
            // pathFor places the transit folder by rig, planet name and the session date of the
            // window's start.
            val folder = Files.createDirectories(TransitWindows.pathFor(com.taldarix.nightfront.processing.RigFolder(rig, "Rig A"), "WASP-12b", night))
            // The record ties the folder to host target t1 and to a window four hours long.
            TransitFolderRecord.encode(folder, TransitFolderRecord(hostTargetId = "t1", planetName = "WASP-12b",
                windowStartUtc = start.toString(), windowEndUtc = start.plusSeconds(4 * 3600).toString()))
            val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2", "IMAGETYP= 'LIGHT'",
                "OBJECT  = 'WASP-12'", "FILTER  = 'V'", "EXPTIME = 60.0", "DATE-OBS= '2026-01-01T21:00:00'", "END")
            Files.write(folder.resolve("WASP-12b_001.fits"), cards.joinToString("") { it.padEnd(80) }.padEnd(5760).toByteArray(Charsets.US_ASCII))
            // createDirectories returns photometry/ap, so parent is the photometry folder that the
            // record and the CSV paths are relative to.
            val photometry = Files.createDirectories(folder.resolve("photometry/ap")).parent
            val placed = { name: String -> TransitPhotometryRecord.Placed(name, 1.0, 1.0) }
            TransitPhotometryRecord.save(photometry, TransitPhotometryRecord(field = TransitPhotometryRecord.Field(
                "run", "ap/detection_ast.xisf", 4, 2, placed("WASP-12"), listOf(placed("C1"), placed("C2")))))
            // 30 frames; the host dims in 10..19, C2 is measured in five frames only, frame 29 has an error.
            Files.write(photometry.resolve("ap/run-images.csv"), listOf("Index,Image,JD,BJD_TDB,Airmass,Error") + (0 until 30).map { i ->
                "$i,f$i.xisf,${2461042.3 + i * 0.005},${2461042.303 + i * 0.005},1.2,${if (i == 29) "star lost" else ""}"
            })
            // Each image index gets a flux column and an SNR column in the data file.
            val columns = (0 until 30).joinToString(",") { "$it:flux,$it:snr" }
            // The host's flux dips from 1000 to 990, about 1%, in frames 10..19. C1 stays at 2000
            // throughout, and C2 has empty cells after frame 4.
            Files.write(photometry.resolve("ap/run-data.csv"), listOf("Star,RA,Dec,$columns",
                "WASP-12,97.6,29.7," + (0 until 30).joinToString(",") { "${if (it in 10..19) 990 else 1000},200" },
                "C1,97.7,29.8," + (0 until 30).joinToString(",") { "2000,300" },
                "C2,97.5,29.6," + (0 until 30).joinToString(",") { if (it < 5) "500,100" else "," }))

            val row = scanTransits(scanRigs(root, emptyList()).single().view, ZoneOffset.UTC).single()
            assertEquals(folder, row.set.transit.folder)
            assertEquals(1, row.set.lights.size)
            // The row has a light but no calibrated output, so its problem text asks for Calibrate
            // first.
            assertEquals("nothing is calibrated \u2014 Calibrate first", row.problem)

            val curves = TransitController()
            curves.toggleCurve(row.set)
            val ready = curves.curveStates.getValue(curves.transitFolder(row.set)) as TransitController.CurveState.Ready
            // 30 images minus the errored frame 29 leave 29 points, and that error is counted once
            // under its reason.
            assertEquals(29, ready.curve.points.size)
            assertEquals(listOf("C2"), ready.curve.leftOut)
            assertEquals(mapOf("AperturePhotometry reported an error" to 1), ready.curve.dropped)
            // C2 is left out, so the first point's relative flux is the host over C1 alone: 1000 /
            // 2000 = 0.5. Inside the dip it would be 990 / 2000 = 0.495.
            assertEquals(0.5, ready.curve.points.first().relFlux, 1e-9)

            // Report file names start with the "Home" prefix, and the reports go into a reports
            // folder under the photometry folder. The diagnostics, keyed by transit folder, record
            // each file written.
            curves.writeReports(row.set, "Home")
            val lines = curves.diagnostics.getValue(curves.transitFolder(row.set))
            assertTrue("Wrote Home_ExoClock.txt" in lines, lines.toString())
            assertTrue(Files.exists(TransitAudit.photometryDir(row.set.transit).resolve("reports/Home_ExoClock.txt")))
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `a transit night's lights imported land in its folder with the record, are listed, and Calibrate stops cleanly without PixInsight`() = runBlocking {
        val home = System.getProperty("user.home")
        val root = Files.createTempDirectory("rigs")
        System.setProperty("user.home", root.toString())
        try {
            val rig = RigFolder(Files.createDirectories(root.resolve("Rig A")), "Rig A")
            val cards = listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 4", "NAXIS2  = 2", "IMAGETYP= 'LIGHT'",
                "OBJECT  = 'WASP-12'", "FILTER  = 'V'", "EXPTIME = 60.0", "DATE-OBS= '2026-01-01T21:00:00'",
                "SITELAT = 45.0", "SITELONG= 7.0", "END")
            val intake = Files.createDirectories(rig.path.resolve(".intake"))
            Files.write(intake.resolve("WASP-12b_001.fits"), cards.joinToString("") { it.padEnd(80) }.padEnd(5760).toByteArray(Charsets.US_ASCII))
            // Reservation r1 for target t1 opens an hour before the light's DATE-OBS and closes
            // three hours after it, so the frame falls inside its window.
            val reservation = ReservationConfig(id = "r1", targetId = "t1", planetName = "WASP-12b",
                windowStartUtc = "2026-01-01T20:00:00Z", windowEndUtc = "2026-01-02T00:00:00Z")
            val layout = InboxRouting.RigLayout(rig, "", "")
            // The target ref's name matches the light's OBJECT card, and its targetId, t1, is the
            // reservation's.
            val plan = InboxRouting.buildRoutePlan(ImportStaging(intake, emptyList(), emptyList(), emptyList(), emptyList()),
                emptyList(), emptyMap(), listOf(ProjectMatcher.TargetRef("WASP-12", category = "ACTIVE", enabled = true, targetId = "t1")),
                layout, { TargetRanking.factsOf(it, null, 0) }, reservations = listOf(reservation), zone = ZoneOffset.UTC)
            val result = InboxRouting.commit(plan, emptyMap(), layout)
            assertEquals(emptyList(), result.failures)

            val row = scanTransits(scanRigs(root, emptyList()).single().view, ZoneOffset.UTC).single()
            // The committed light is found in the folder that pathFor derives from the window's
            // start, next to a record naming reservation r1.
            assertEquals(TransitWindows.pathFor(rig, "WASP-12b", CalibrationPlanner.sessionDate(Instant.parse("2026-01-01T20:00:00Z"), ZoneOffset.UTC)!!),
                row.set.transit.folder)
            assertEquals(1, row.set.lights.size)
            assertEquals("r1", TransitFolderRecord.read(row.set.transit.folder)?.reservation?.id)

            val rigView = scanRigs(root, emptyList()).single().view
            // Calibrate returns its stop message instead of running, and no pressed marker is
            // written, so the refused press leaves no pressed state behind.
            assertEquals("Calibrate ${row.set.transit.folderName} stopped: No PixInsight executable is set. Use Browse\u2026 in App settings \u203a Paths.. " +
                "Press it again to finish.", TransitController().calibrate(row.set, row.audit, rigView) {})
            assertTrue(Files.notExists(TransitAudit.pressedMarker(row.set.transit)))
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
