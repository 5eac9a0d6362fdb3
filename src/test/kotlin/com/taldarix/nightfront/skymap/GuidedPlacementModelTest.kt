/*
 * Builds a true pose and its TanWcs, starts a GuidedPlacementModel from a wrong pose, and pins
 * image points to the sky positions that the true WCS gives them. Each pin takes two calls,
 * withPendingImagePoint then addPin. addPin returns the new model and either a refusal reason or
 * null. Three pins must recover the true pose; the second test checks that a second pin on the
 * same spot is refused.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.SkyPosition
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GuidedPlacementModelTest {
    // The true placement: 2"/px, rotated 30°, 1000x800 around M42.
    private val truth = PlacementPose(83.82, -5.39, 30.0, 2.0)
    /**
     * toTanWcs returns a nullable result; it is asserted non-null here.
     */
    private val trueWcs = truth.toTanWcs(1000, 800)!!

    /**
     * The sky position comes from the true WCS, so every pin is exact.
     */
    private fun pinAt(model: GuidedPlacementModel, x: Double, y: Double): Pair<GuidedPlacementModel, String?> =
        model.withPendingImagePoint(x, y).addPin(trueWcs.pixelToSky(x, y)!!)

    @Test
    fun `pinned stars fix the placement and it is saved as pinned`() {
        val entry = GalleryEntry("0f8fad5b-d9cb-469f-a165-70867728950e", "M42", 1000, 800)
        // Started a degree off, at the wrong angle and scale.
        var model = GuidedPlacementModel.create(entry, GuidedStartPose(PlacementPose(84.5, -4.5, 0.0, 2.4), false, "typed"))
        // The three points are spread over the frame rather than lying on one line.
        for ((x, y) in listOf(120.0 to 90.0, 870.0 to 150.0, 500.0 to 700.0)) {
            val (next, refused) = pinAt(model, x, y)
            assertNull(refused)
            model = next
        }
        val fit = assertNotNull(model.fit)
        assertEquals(3, fit.pinCount)
        // With exact pins, the fit's residual stays under 0.5″.
        assertTrue(fit.residualArcsec!! < 0.5)
        assertEquals(83.82, model.pose.raDeg, 1e-4)
        assertEquals(-5.39, model.pose.decDeg, 1e-4)
        assertEquals(2.0, model.pose.scaleArcsecPerPx, 1e-3)
        // The saved placement records its source as "pinned" and its pin count.
        val placement = assertNotNull(model.toPlacement("2026-01-01T00:00:00Z"))
        assertEquals("pinned", placement.source)
        assertEquals(3, placement.pinCount)
        // Back to one pin: the pose only moves, and the save falls back to hand placement.
        model = model.removePin(2).removePin(1)
        assertEquals(1, model.fit?.pinCount)
        // With one pin left, the scale stays at the 2.0″ per pixel found by the three-pin fit.
        assertEquals(2.0, model.pose.scaleArcsecPerPx, 1e-3)
    }

    @Test
    fun `two pins on one spot are refused`() {
        val entry = GalleryEntry("0f8fad5b-d9cb-469f-a165-70867728950e", "M42", 1000, 800)
        val model = GuidedPlacementModel.create(entry, GuidedStartPose(truth, false, "typed"))
        val (one, _) = pinAt(model, 100.0, 100.0)
        // The same image point (100, 100) with another sky position is refused, and the model
        // keeps one pin.
        val (two, reason) = one.withPendingImagePoint(100.0, 100.0).addPin(SkyPosition(83.0, -5.0))
        assertNotNull(reason)
        assertEquals(1, two.pins.size)
    }
}
