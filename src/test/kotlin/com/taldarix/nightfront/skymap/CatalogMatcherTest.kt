/*
 * Places square frames on the sky at Dec 10° and checks how CatalogMatcher orders them for
 * drawing, which ids lie under a screen point, how a tap steps through them, and the outline step
 * and sample level of a frame in a 5° view.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.SkyView
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CatalogMatcherTest {
    /**
     * The frame is 1000×1000 pixels at 1e-3° per pixel, a 1° square, with its reference pixel at
     * the centre.
     */
    private fun placed(id: String, ra: Double, date: String?) = GalleryEntry(id, id, 1000, 1000,
        captured = date?.let { CaptureDates(it) },
        placement = Placement(TanWcs(ra, 10.0, 500.5, 500.5, -1e-3, 0.0, 0.0, 1e-3, 1000, 1000), "astap"))

    @Test
    fun `placed frames are drawn oldest first and a tap opens the newest frame under it`() {
        val view = SkyView.create(100.0, 10.0, 5.0, 1000.0, 800.0)
        val old = placed("old", 100.0, "2023-01-01")
        val new = placed("new", 100.2, "2024-01-01")
        val far = placed("far", 110.0, null)
        // Entry "x" has no placement and is dropped; undated "far" comes first, then "old" and
        // "new" by capture date.
        assertEquals(listOf("far", "old", "new"), CatalogMatcher.orderedEntries(listOf(new, far, old, GalleryEntry("x", "x", 1, 1))).map { it.id })
        // The id given as second argument is moved to the end of the order.
        assertEquals(listOf("far", "new", "old"), CatalogMatcher.orderedEntries(listOf(new, far, old), "old").map { it.id })
        // "old" and "new" (RA 100 and 100.2, each 1° wide) both cover the point, newest first;
        // "far" at RA 110 does not.
        assertEquals(listOf("new", "old"), CatalogMatcher.idsCoveringPoint(view, listOf(old, new, far), 500.0, 400.0))
        // The id after "new" in the list is "old".
        assertEquals("old", CatalogMatcher.nextId(listOf("new", "old"), "new"))
        val step = CatalogMatcher.maxOutlineStep(view, old.placement!!.wcs)!!
        assertTrue(step in 150.0..250.0)
        assertEquals(1, CatalogMatcher.sampleLevel(view, old.placement!!.wcs))
    }
}
