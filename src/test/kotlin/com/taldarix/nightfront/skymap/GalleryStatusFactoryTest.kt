/*
 * Checks GalleryStatusFactory in two ways. linkStateFor maps an entry and its LinkStatus to an
 * IndexStatus. statusFor combines the entry, its index state, a placement outcome, the running
 * placement activities and a strict flag into a six-flag DetailPermissions.
 */
package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals

class GalleryStatusFactoryTest {
    @Test
    fun `a gallery entry's link state and what its detail view permits`() {
        val link = OriginalLink("/frames/m42.fits", 10, "2024-01-01T00:00:00Z", 400, 200, "abc")
        val linked = GalleryEntry("e1", "M42", 200, 100, original = link)
        val unlinked = GalleryEntry("e2", "M43", 200, 100)
        // An entry with no original is NotLinked, whatever its LinkStatus.
        assertEquals(IndexStatus.NotLinked, GalleryStatusFactory.linkStateFor(unlinked, LinkStatus.Ok))
        // A linked entry whose status is not yet known is Checking.
        assertEquals(IndexStatus.Checking, GalleryStatusFactory.linkStateFor(linked, null))
        // Changed carries the original's path and the flag from LinkStatus.Changed.
        assertEquals(IndexStatus.Changed("/frames/m42.fits", true), GalleryStatusFactory.linkStateFor(linked, LinkStatus.Changed(true)))

        val wcs = TanWcs(83.8, -5.4, 100.5, 50.5, -1e-3, 0.0, 0.0, 1e-3, 200, 100)
        val placed = PlacementOutcome.Placed("e1", Placement(wcs, "astap"), "astap")
        val busy = listOf(PlacementActivity(SolverBackend.ASTAP, true))
        // The three cases differ in linking, index state, outcome, activity and strictness, and
        // each gives a different set of flags.
        assertEquals(DetailPermissions(false, false, true, false, true, true),
            GalleryStatusFactory.statusFor(linked, IndexStatus.Missing("/frames/m42.fits"), placed, busy, strict = false))
        assertEquals(DetailPermissions(true, true, true, true, false, false),
            GalleryStatusFactory.statusFor(linked, IndexStatus.Missing("/frames/m42.fits"), null,
                listOf(PlacementActivity(SolverBackend.ONLINE, false)), strict = true))
        assertEquals(DetailPermissions(true, false, false, true, true, false),
            GalleryStatusFactory.statusFor(unlinked, IndexStatus.Present("/x"), null, emptyList(), strict = false))
    }
}
