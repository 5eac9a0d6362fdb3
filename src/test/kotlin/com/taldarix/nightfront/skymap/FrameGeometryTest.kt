package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CatalogEntry
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FrameGeometryTest {
    // 3600 × 1800 pixels of 1″: a 1° × 0.5° field.
    private val bounds = CatalogEntry.Bounds(3600, 1800, 1.0)

    @Test
    fun `a camera mosaic lays out its panels about the centre, and no camera is refused`() {
        val pose = FramePose(100.0, 20.0, 0.0, GridLayout.Camera(2, 1, CatalogEntry.Offset.Fixed(0.0)))
        val frame = assertIs<LayoutResult.Laid>(FrameGeometry.layout(pose, bounds)).frame
        assertEquals(listOf(0, 1), frame.matches.map { it.rank })
        val (east, west) = frame.matches
        assertTrue(frame.matches.all { it.corners.size == 4 && it.errorCount == 0 })
        // The two panels meet at the centre: the right edge of the first is the left edge of the second.
        assertEquals(west.corners[1].raDeg, east.corners[0].raDeg, 1e-9)
        assertEquals(100.0, west.corners[1].raDeg, 1e-6)
        // Each panel spans half a degree of declination about 20°.
        assertEquals(0.5, west.corners[3].decDeg - west.corners[0].decDeg, 1e-3)
        assertTrue(abs(west.corners[0].raDeg - 100.0) > 0.9)

        assertIs<LayoutResult.Refused>(FrameGeometry.layout(pose, null))
        assertEquals(Pair(2.0, 0.5), FrameGeometry.fieldCenter(pose, bounds))
    }
}
