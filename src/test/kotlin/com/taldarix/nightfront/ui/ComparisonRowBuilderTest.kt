/*
 * Checks the order of the comparison tray that buildRows makes from a snapshot and a list of
 * in-field flags.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ComparisonStarConfig
import com.taldarix.nightfront.app.TransitComparisonsConfig
import kotlin.test.Test
import kotlin.test.assertEquals

class ComparisonRowBuilderTest {
    @Test
    fun `the tray keeps stars with a valid position, in-field first, then nearest the host's V`() {
        val snapshot = TransitComparisonsConfig(
            hostVMag = 10.0,
            stars = listOf(
                ComparisonStarConfig("far", 10.0, 20.0, 12.0),
                ComparisonStarConfig(null, 10.1, 20.1, 10.5),
                ComparisonStarConfig("no position", null, 20.0, 10.0),
                ComparisonStarConfig("out", 10.2, 20.2, 10.1),
            ),
        )
        val rows = ComparisonRowBuilder.buildRows(snapshot, listOf(true, true, false))
        assertEquals(3, rows.size)
        // The star without an RA is dropped. In-field stars sort by their distance from the host's
        // V of 10: 10.5 is 0.5 away and 12.0 is 2.0 away. The out-of-field star comes last, though
        // its 10.1 is the nearest.
        assertEquals(listOf(10.5, 12.0, 10.1), rows.map { it.vMag })
        assertEquals("out", rows.last().designation)
    }
}
