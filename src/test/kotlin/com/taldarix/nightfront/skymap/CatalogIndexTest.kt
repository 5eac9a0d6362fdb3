/*
 * Builds a CatalogIndex from five catalogue objects and checks which ones a cone search returns,
 * both with and without a minimum size, across the 0°/360° seam, and the size taken for a negative
 * axis.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject
import kotlin.test.Test
import kotlin.test.assertEquals

class CatalogIndexTest {
    /**
     * Fills only the name, position and major axis; the other CatalogObject fields stay fixed.
     */
    private fun obj(name: String, ra: Double, dec: Double, sizeArcmin: Double?) =
        CatalogObject("NGC", name, null, ra, dec, "G", majorAxisArcmin = sizeArcmin)

    @Test
    fun `a cone search finds the objects whose discs reach the circle, down to a size cut`() {
        val index = CatalogIndex(listOf(obj("near", 10.5, 41.2, 20.0), obj("big", 13.0, 41.0, 240.0),
            obj("far", 200.0, -30.0, 30.0), obj("tiny", 10.2, 41.0, null), obj("wrap", 359.9, 0.0, 10.0)))
        // “big” is about 1.96° away (2.6° of RA at cos 41°), yet its 240′ (4°) axis lets its disc
        // reach the 1° circle; “tiny” has no size and still counts with no cut.
        assertEquals(setOf("near", "big", "tiny"), index.query(10.4, 41.1, 1.0, 0.0).objects.map { it.designation }.toSet())
        // A 0.2° cut drops “tiny”.
        assertEquals(setOf("near", "big"), index.query(10.4, 41.1, 1.0, 0.2).objects.map { it.designation }.toSet())
        // RA 359.9 and 0.1 are only 0.2° apart across the seam, so “wrap” is found.
        assertEquals(listOf("wrap"), index.query(0.1, 0.0, 0.5, 0.0).objects.map { it.designation })
        assertEquals(5.0 / 60.0, CatalogIndex.angularSizeDeg(obj("x", 0.0, 0.0, -1.0)))
    }
}
