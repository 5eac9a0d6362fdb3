/*
 * Checks TailOffsetHint.applySeparationInput on a comet's card. A value inside the camera frame is
 * stored as the target's tail offset. A value outside it is refused, and the earlier offset stays
 * in place.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.OpticsConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.mosaic.createSession
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CometTailOffsetTest {
    @Test
    fun `a tail offset typed on a comet's card is set inside the frame, and one past it is refused`() {
        val model = createSession().model
        val comet = MotionConfig(kind = "comet", designation = "12P")
        // A 500 mm focal length with 3.76 µm pixels gives about 1.55″ per pixel, so the 6000 ×
        // 4000 frame spans about 155′ × 103′.
        model.edit { it.copy(optics = OpticsConfig(500.0, 6000, 4000, 3.76), targets = listOf(TargetConfig(name = "12P", targetId = "c", motion = comet))) }
        val form = BookingForm(DeepSkyObject("SBDB", 0, "12P", 10.0, 20.0, "comet", null, null), "12P", "c").also { it.motion = comet }
        assertTrue(TailOffsetHint.applySeparationInput(model, form, "6.5").startsWith("Set the tail offset of \"12P\"."))
        // The input 6.5 is stored as 390″, which is 6.5 × 60.
        assertEquals(390.0, model.targets.single().tailOffset?.separationArcsec)
        // 200′ lies outside that frame.
        assertTrue(TailOffsetHint.applySeparationInput(model, form, "200").endsWith("Nothing was changed."))
        assertEquals(390.0, model.targets.single().tailOffset?.separationArcsec)
    }
}
