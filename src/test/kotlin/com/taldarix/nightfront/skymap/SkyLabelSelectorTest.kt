/*
 * Checks label text choice and overlap culling in SkyLabelSelector.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject
import kotlin.test.Test
import kotlin.test.assertEquals

class SkyLabelSelectorTest {
    @Test
    fun `labels prefer a Messier name and keep only boxes that overlap none before them`() {
        val andromeda = CatalogObject("NGC", "NGC 224", null, 10.7, 41.3, "G", identifiers = listOf("UGC 454", " M 31 "))
        // The Messier identifier is trimmed and preferred over both the NGC name and the UGC one;
        // without it the object's own name is kept.
        assertEquals("M 31", SkyLabelSelector.resolveDisplayName(andromeda))
        assertEquals("NGC 7000", SkyLabelSelector.resolveDisplayName(CatalogObject("NGC", "NGC 7000", null, 314.7, 44.5, "HII")))
        val boxes = listOf(SkyLabelSelector.Box(0f, 0f, 10f, 10f), SkyLabelSelector.Box(5f, 5f, 15f, 15f), SkyLabelSelector.Box(10f, 0f, 20f, 5f))
        // Box 1 overlaps box 0 and is dropped. Box 2 only touches box 0 along x = 10, which does
        // not count as overlap.
        assertEquals(listOf(0, 2), SkyLabelSelector.selectNonOverlapping(boxes))
        // maxLabels = 1 keeps just the first box.
        assertEquals(listOf(0), SkyLabelSelector.selectNonOverlapping(boxes, maxLabels = 1))
    }
}
