/*
 * Draws two catalog objects into a small raster. It then checks that the view model finds the
 * object in view under a tap at its projected point, and finds nothing in empty sky.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.theme.ChartColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.skia.Surface
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CatalogObjectsOnMapTest {
    @Test
    fun `the catalog's objects in view are drawn on the map and found again under a tap`() {
        val orion = CatalogObject("OpenNGC", "NGC1976", "Orion Nebula", 83.82, -5.39, "HII", majorAxisArcmin = 85.0, minorAxisArcmin = 60.0)
        val andromeda = CatalogObject("OpenNGC", "NGC0224", "Andromeda Galaxy", 10.68, 41.27, "G", majorAxisArcmin = 178.0, minorAxisArcmin = 63.0)
        val objects = listOf(orion, andromeda)
        // A 60-degree view centred close to the Orion Nebula's position. The Andromeda Galaxy, at
        // RA 10.68 and Dec 41.27, lies far from that centre.
        val view = SkyView.create(83.0, -5.0, 60.0, 200.0, 150.0)
        // Dispatchers.Default gives the view model worker threads for building its index.
        val catalogs = SkyViewModel(CoroutineScope(Dispatchers.Default)) { CatalogLoader() }
        Surface.makeRasterN32Premul(200, 150).use { surface ->
            // The first draw starts the index off the UI thread; the map draws again once it stands.
            drawObjects(surface.canvas, view, catalogs, objects, null, null, ChartColors.Default, null)
            // Polls every 10 ms until the selection is set, failing after 5 s so a stalled build
            // cannot hang the test.
            runBlocking { withTimeout(5_000) { while (catalogs.selection == null) delay(10) } }
            // This second draw runs with the index standing, which is what the tap lookups below
            // rely on.
            drawObjects(surface.canvas, view, catalogs, objects, null, null, ChartColors.Default, null)
        }
        val at = view.project(orion.raDeg, orion.decDeg)!!
        // A tap on Orion's projected pixel returns Orion. A tap at (5, 5) in empty sky returns
        // null.
        assertEquals(orion, catalogs.findObjectAt(at.x, at.y))
        assertNull(catalogs.findObjectAt(5.0, 5.0))
    }
}
