package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.OpticsConfig
import com.taldarix.nightfront.app.OrbitalElementsConfig
import com.taldarix.nightfront.app.TargetConfig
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
        tab.model.useCatalog(Regex("([A-Z]+) ?(\\d+)"))
        workspace.addSession(tab)
        return tab
    }

    @Test
    fun `an open config's target is outlined on the map, and a tap inside it shows the target in its tab`() = runBlocking<Unit> {
        val workspace = Workspace()
        val tab = open(this, workspace, TargetConfig(name = "M 42", raDeg = 83.82, decDeg = -5.39, targetId = "t1"))
        val bookings = Comparison.forTab(workspace, workspace.engine, tab)!!
        val view = SkyView.create(83.82, -5.39, 20.0, 800.0, 600.0)
        assertEquals(listOf("M 42"), CatalogSelector.layout(view, bookings).placed.map { it.settings.name })

        assertNull(CatalogSelector.findNearestTarget(view, bookings, null, 5.0, 5.0))
        val hit = CatalogSelector.findNearestTarget(view, bookings, null, 400.0, 300.0)!!
        bookings.onClick(hit)
        assertNull(workspace.engine.map.bookingNote)
        assertEquals(tab.sessionId, workspace.selectedId)
        assertEquals(NavSection2.Targets, tab.section)
    }

    @Test
    fun `a comet is drawn at its night's position after its night track, whose ticks are dated`() = runBlocking<Unit> {
        val workspace = Workspace()
        val elements = OrbitalElementsConfig(epochJdTdb = 2461300.5, e = 0.99, q = 1.2, i = 40.0, om = 120.0, w = 80.0, tp = 2461320.5)
        val tab = open(this, workspace, TargetConfig(name = "C 1", raDeg = 10.0, decDeg = 20.0, motion = MotionConfig(kind = "comet", elements = elements)))
        val bookings = Comparison.forTab(workspace, workspace.engine, tab)!!
        val comet = bookings.items.single()
        val at = bookings.offsetFor(comet)
        val view = SkyView.create(at.ra, at.dec, 90.0, 800.0, 600.0)
        val group = Surface.makeRasterN32Premul(800, 600).use { render(it.canvas, view, bookings, ChartColors.Default, expanded = false) }

        val texts = group.labels.map { it.text }
        val dated = bookings.styles!!.nightSamplesFor(comet).filter { it.labeled }.map { LabelFormatter.formatDate(it.date) }
        assertTrue(texts.first() in dated, texts.toString())
        assertTrue(texts.last().startsWith("C 1 · ${bookings.styles!!.date}"), texts.toString())
    }
}
