/*
 * Covers two paths in ProjectImages. The first sums a booking's exposures by filter into
 * BandSwitchState's pending row when there is no project folder. The second scans a folder tree
 * for the newest image, skipping pipeline and hidden folders, and falls back to a second folder
 * when the first is missing.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.skymap.FilterIntegration
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.ExposurePlan
import com.taldarix.nightfront.ui.ScreenState
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ProjectImagesTest {
    @Test
    fun `posting a target without a project folder puts the dialog up with its night summed by filter and a notice`() = runBlocking<Unit> {
        // The catalog callback throws if it is ever called, so the test also proves the frame
        // summary never reads the catalog.
        val engine = BandSwitchState(catalog = { error("the catalog is not read") })
        val tab = ScreenState(AnalysisState(this), this)
        tab.model.edit { it.copy(targets = listOf(TargetConfig(name = "M 42", raDeg = 83.82, decDeg = -5.39))) }
        tab.model.useCatalog(Regex("([A-Z]+) ?(\\d+)"))
        val booking = tab.model.bookings().single()
        booking.events += ExposurePlan(FilterType("Ha"), accepted = 2, exposureSeconds = 300)
        booking.events += ExposurePlan(FilterType("OIII"), accepted = 1, exposureSeconds = 300)
        booking.events += ExposurePlan(FilterType("Ha"), accepted = 1, exposureSeconds = 600)

        // The summary is applied asynchronously, so the loop below polls up to 100 times at 50 ms,
        // about 5 s, until the engine is seeded.
        ProjectImages.applyFrameSummary(engine, tab.model, listOf(booking))
        repeat(100) { if (!engine.isSeeded()) delay(50) }
        assertEquals(emptyList(), engine.pendingImages)
        assertTrue(engine.pendingLabel!!.startsWith("No project folder"))
        val row = assertNotNull(engine.pendingDefaults)
        // Integration is summed per filter: Ha is 2×300 + 1×600 = 1200 s and OIII is 1×300 = 300
        // s, in order of first appearance.
        assertEquals(listOf(FilterIntegration("Ha", 1200.0), FilterIntegration("OIII", 300.0)), row.integration)
        // The second member of positionDeg carries the target's declination.
        assertEquals(-5.39, row.positionDeg!!.second, 1e-6)
    }

    @Test
    fun `the newest image outside the pipeline folders wins, and a selected folder taken as fallback seeds the session row`() {
        val root = Files.createTempDirectory("project")
        fun image(rel: String, time: Long) = root.resolve(rel).also {
            Files.createDirectories(it.parent); Files.write(it, byteArrayOf(1))
            Files.setLastModifiedTime(it, FileTime.fromMillis(time))
        }
        // The stacked and hidden files are newer, and the text file is not an image. The TIF at
        // 2,000 ms therefore beats the JPG at 1,000 ms.
        image("stacked/newer.png", 3_000)
        image(".hidden/newer.jpg", 3_000)
        image("final/notes.txt", 3_000)
        val newest = image("final/m42.TIF", 2_000)
        image("m42_old.jpg", 1_000)
        val settings = PostRowInput(title = "settings")
        val session = PostRowInput(title = "session")

        // The first folder does not exist, so the scan falls back to root, and the found image is
        // seeded with the session template rather than the settings one.
        val found = ProjectImages.planImageSelection(root.resolve("missing"), root, settings, session)
        assertEquals(listOf(PostRowSeed(newest, session)), found.seeds)
        assertEquals(root, found.folder)
        // When the first folder exists, the settings template is the one chosen.
        assertEquals(settings, ProjectImages.planImageSelection(root, root, settings, session).template)
    }
}
