/*
 * Opens config tabs in a workspace and checks how their targets reach the sky map. The first test
 * covers a target's outline and a tap on it, which selects the owning tab or leaves a note once
 * that tab is gone. The second covers a transit reservation whose comparison stars are marked as
 * in or out of the frame, and the third a comet drawn after its dated night track. Each test opens
 * its tab through the helper, which sets fixed optics and the targets, turns on the catalog name
 * pattern and registers the tab with the workspace.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.ComparisonStarConfig
import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.OpticsConfig
import com.taldarix.nightfront.app.OrbitalElementsConfig
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.app.TransitComparisonsConfig
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.NavSection2
import com.taldarix.nightfront.ui.ScreenState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Surface
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BookingsOnMapTest {
    private fun open(scope: CoroutineScope, workspace: Workspace, vararg targets: TargetConfig): ScreenState {
        val tab = ScreenState(AnalysisState(scope), scope)
        tab.model.edit {
            it.copy(
                optics = OpticsConfig(focalLengthMm = 400.0, sensorWidthPx = 6000, sensorHeightPx = 4000, pixelSizeUm = 3.76),
                targets = targets.toList(),
            )
        }
        // The regex matches a run of capital letters, an optional space and digits, as in "M 42"
        // or "HAT 1".
        tab.model.useCatalog(Regex("([A-Z]+) ?(\\d+)"))
        // Registering the tab puts it in workspace.sessions. The first test removes it from there
        // to check the note for a closed config.
        workspace.addSession(tab)
        return tab
    }

    @Test
    fun `an open config's target is outlined on the map, and a tap inside it shows the target in its tab`() = runBlocking<Unit> {
        val workspace = Workspace()
        val tab = open(this, workspace, TargetConfig(name = "M 42", raDeg = 83.82, decDeg = -5.39, targetId = "t1"))
        // The !! fails the test if no bookings come back for this tab.
        val bookings = Comparison.forTab(workspace, workspace.engine, tab)!!
        // An 800×600 view centred on the target's own RA and Dec, so the later tap at the centre
        // pixel (400, 300) is expected to land on it.
        val view = SkyView.create(83.82, -5.39, 20.0, 800.0, 600.0)
        assertEquals(listOf("M 42"), CatalogSelector.layout(view, bookings).placed.map { it.settings.name })

        // A tap at (5, 5), near the top-left corner and far from the outline, finds nothing.
        assertNull(CatalogSelector.findNearestTarget(view, bookings, null, 5.0, 5.0))
        val hit = CatalogSelector.findNearestTarget(view, bookings, null, 400.0, 300.0)!!
        // With its tab still open, the click selects that tab, switches it to the Targets section
        // and sets no note.
        bookings.onClick(hit)
        assertNull(workspace.engine.map.bookingNote)
        assertEquals(tab.sessionId, workspace.selectedId)
        assertEquals(NavSection2.Targets, tab.section)

        // After the tab leaves the sessions, the same click selects nothing and sets a note
        // instead.
        workspace.sessions.remove(tab)
        bookings.onClick(hit)
        assertEquals("That config is no longer open, so its target card cannot be shown.", workspace.engine.map.bookingNote)
    }

    @Test
    fun `a transit reservation framed on the map marks its comparison stars in the frame or not`() = runBlocking<Unit> {
        val workspace = Workspace()
        val tab = open(this, workspace, TargetConfig(name = "HAT 1", raDeg = 100.0, decDeg = 20.0, targetId = "h1"))
        // One star lies 0.2° in RA and 0.1° in Dec from the host, the other 10° away in RA. The
        // sensor is 6000 × 3.76 µm = 22.56 mm wide at 400 mm, so the frame spans about 3.2° by
        // 2.2°. That puts only the near star inside.
        val comparisons = TransitComparisonsConfig(
            hostRaDeg = 100.0, hostDecDeg = 20.0,
            stars = listOf(
                ComparisonStarConfig(designation = "near", raDeg = 100.2, decDeg = 20.1, vMag = 11.0),
                ComparisonStarConfig(designation = "far", raDeg = 110.0, decDeg = 20.0, vMag = 11.5),
            ),
        )
        // The reservation ties the planet "HAT 1 b" to target h1 and carries the comparison set.
        tab.model.edit { it.copy(reservations = listOf(ReservationConfig(id = "r1", targetId = "h1", planetName = "HAT 1 b", comparisons = comparisons))) }
        // A null result means no message came back. showRequested runs next, so the requested
        // frame is shown before the browser detail and shownFrame are read.
        assertNull(ReservationActions(workspace, tab).rescheduleReservation("r1"))
        workspace.engine.showRequested()

        val detail = workspace.engine.browser.detail!!
        assertEquals("HAT 1 b", detail.label)
        // The bounds come from the tab's optics, so they fix the frame size used in the in-frame
        // test.
        val bounds = CatalogEntry.Bounds.ExposureScaleFactory.create(tab.model.optics!!)
        // The snapshot is built from the model, the reservation detail, the shown frame's pose and
        // the optics bounds.
        val stars = SnapshotBuilder.buildSnapshot(tab.model, detail, workspace.engine.shownFrame!!.pose, bounds)!!
        // Marks keep the order of the configured stars: near inside, far outside.
        assertEquals(listOf("near" to true, "far" to false), stars.marks.map { it.designation to it.inField })
        assertEquals(1, stars.rank)
    }

    @Test
    fun `a comet is drawn at its night's position after its night track, whose ticks are dated`() = runBlocking<Unit> {
        val workspace = Workspace()
        // Elements of a near-parabolic orbit (e = 0.99, perihelion distance 1.2). The perihelion
        // time lies 20 days after the epoch.
        val elements = OrbitalElementsConfig(epochJdTdb = 2461300.5, e = 0.99, q = 1.2, i = 40.0, om = 120.0, w = 80.0, tp = 2461320.5)
        val tab = open(this, workspace, TargetConfig(name = "C 1", raDeg = 10.0, decDeg = 20.0, motion = MotionConfig(kind = "comet", elements = elements)))
        val bookings = Comparison.forTab(workspace, workspace.engine, tab)!!
        val comet = bookings.items.single()
        // offsetFor gives the position the map uses for the comet. A wide 90-degree view is
        // centred there so the track and its labels fall in view.
        val at = bookings.offsetFor(comet)
        val view = SkyView.create(at.ra, at.dec, 90.0, 800.0, 600.0)
        // Renders into an 800×600 raster surface and keeps the label group it returns. `use`
        // closes the surface afterwards.
        val group = Surface.makeRasterN32Premul(800, 600).use { render(it.canvas, view, bookings, ChartColors.Default, expanded = false) }

        val texts = group.labels.map { it.text }
        val dated = bookings.styles!!.nightSamplesFor(comet).filter { it.labeled }.map { LabelFormatter.formatDate(it.date) }
        // The first label drawn must be one of the labeled night-track samples formatted as a
        // date.
        assertTrue(texts.first() in dated, texts.toString())
        // The last label must be the comet's name followed by the night's date, so the comet's own
        // label comes after its track.
        assertTrue(texts.last().startsWith("C 1 · ${bookings.styles!!.date}"), texts.toString())
    }
}
