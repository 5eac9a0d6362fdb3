/*
 * Checks the order in which StartPoseResolver.resolveStartPose picks a start pose: a linked frame
 * wins over the entry's RA/Dec hints, and the current view is used when the entry carries neither.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.SkyPosition
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StartPoseResolverTest {
    @Test
    fun `the start pose comes from the linked frame before the posted hints, objects and the view`() {
        val entry = GalleryEntry("e", "M42", 2000, 1000, imagingSystemId = "rig", hintRaDeg = 83.8, hintDecDeg = -5.4,
            objects = listOf(GalleryObject("M43", 83.9, -5.3)))
        val linked = LinkedFrame("M42 plan", 84.0, -5.0, -30.0, 1.5, emptyList())
        val fromLink = StartPoseResolver.resolveStartPose(entry, linked, null, SkyPosition(0.0, 0.0), 10.0)
        assertEquals("linked", fromLink.kind)
        // The linked frame's rotation of −30° comes back as a position angle of 330°.
        assertEquals(PlacementPose(84.0, -5.0, 330.0, 1.5), fromLink.pose)
        assertTrue(fromLink.scaleLocked)
        // The locked scale names the entry's imaging system id as its source.
        assertEquals("rig", fromLink.scale?.source)

        val fromHints = StartPoseResolver.resolveStartPose(entry, null, null, SkyPosition(0.0, 0.0), 10.0)
        assertEquals("hints", fromHints.kind)
        // No scale given: half of the 10° field over the 2000 px side.
        assertEquals(9.0, fromHints.pose.scaleArcsecPerPx, 1e-9)
        val fromView = StartPoseResolver.resolveStartPose(GalleryEntry("v", "x", 100, 100), null, null, SkyPosition(10.0, 20.0), 10.0)
        // With no hints the view's centre is taken, and half of the 10° field over a 100 px side
        // gives 180 arcsec per px.
        assertEquals(PlacementPose(10.0, 20.0, 0.0, 180.0), fromView.pose)
    }
}
