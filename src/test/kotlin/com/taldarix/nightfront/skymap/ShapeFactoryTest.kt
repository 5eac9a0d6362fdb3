/*
 * Turns catalog sizes into drawing shapes with ShapeFactory.toShape and samples their outlines on
 * the sky with samplePerimeter. Ellipses, circles and markers are each covered, including a marker
 * that has no outline.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ShapeFactoryTest {
    private fun obj(major: Double?, minor: Double?, pa: Double? = 0.0) =
        CatalogObject("NGC", "NGC 1", null, 10.0, 41.0, "G", majorAxisArcmin = major, minorAxisArcmin = minor, positionAngleDeg = pa)

    @Test
    fun `objects are drawn as ellipses oriented north over east, circles or markers`() {
        val ellipse = ShapeFactory.toShape(obj(60.0, 30.0))
        // 60 by 30 arcmin becomes 1.0 by 0.5 degrees at position angle 0.
        assertEquals(ObjectCategory(ObjectDetails.ELLIPSE, 1.0, 0.5, 0.0, false), ellipse)
        // With four samples the first two points lie north and east. At PA 0 the 0.5° semi-major
        // axis runs north to dec 41.5, and the 0.25° semi-minor axis runs east, spanning 0.25 /
        // cos 41° of RA.
        val (north, east) = ShapeFactory.samplePerimeter(10.0, 41.0, ellipse, 4)
        assertEquals(10.0, north.ra, 1e-6)
        assertEquals(41.5, north.dec, 0.01)
        assertEquals(10.0 + 0.25 / kotlin.math.cos(Math.toRadians(41.0)), east.ra, 0.01)
        assertEquals(41.0, east.dec, 0.01)

        assertEquals(ObjectCategory(ObjectDetails.CIRCLE, 1.0, 1.0, 0.0, true), ShapeFactory.toShape(obj(60.0, null)))
        // A minor axis larger than the major one still yields a circle.
        assertEquals(ObjectDetails.CIRCLE, ShapeFactory.toShape(obj(60.0, 90.0)).kind)
        // A NaN major axis gives a marker, and a marker has no perimeter to sample.
        val marker = ShapeFactory.toShape(obj(Double.NaN, 1.0))
        assertEquals(ObjectDetails.MARKER, marker.kind)
        assertTrue(ShapeFactory.samplePerimeter(10.0, 41.0, marker, 8).isEmpty())
    }
}
