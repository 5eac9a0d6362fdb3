/*
 * Runs ObjectFinder against a stub lookup that knows only "M 42". A hit moves FramingState onto
 * the object's coordinates, and a miss sets a not-found status while leaving the map where it was.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.SkyObjectLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class ObjectFinderTest {
    @Test
    fun `a found object centres the map on it and a miss is told`() = runBlocking<Unit> {
        val map = FramingState()
        val lookup = { name: String ->
            if (name == "M 42") SkyObjectLookup.Result("M 42", 83.82, -5.39, SkyObjectLookup.Source.CATALOG) else null
        }
        // Dispatchers.Unconfined runs the search inline within runBlocking. NaN stands in as the
        // field whenever the result has no major axis.
        val finder = ObjectFinder(lookup, { map.jumpTo(it.raDeg, it.decDeg, it.majorAxisDeg() ?: Double.NaN) }, {}, Dispatchers.Unconfined)

        // The padding around the name must be trimmed before the lookup, because the stub matches
        // only the exact string "M 42".
        finder.query = "  M 42 "
        finder.search(this)!!.join()
        assertEquals(83.82, map.ra, 1e-9)
        assertEquals(-5.39, map.dec, 1e-9)

        finder.query = "Nowhere"
        finder.search(this)!!.join()
        assertEquals(SkyMapText.notFoundMessage("Nowhere"), finder.status)
        assertEquals(83.82, map.ra, 1e-9)
    }
}
