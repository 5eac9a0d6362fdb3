/*
 * Builds comet frames from a booking form's motion for one night, at a fixed site with
 * astronomical twilight. A comet with orbital elements yields a frame for the night asked for,
 * with the head inside valid sky ranges and a finite tail position angle. No motion, a non-comet
 * kind, or a comet without elements yields null.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.OrbitalElementsConfig
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.ui.BookingForm
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CometFrameFactoryTest {
    private val site = Location(47.0, 8.0, timezoneId = "UTC")
    private val night = LocalDate.of(2026, 10, 15)
    private val elements = OrbitalElementsConfig(
        epochJdTdb = 2461300.5, e = 0.99, q = 1.2, i = 40.0, om = 120.0, w = 80.0, tp = 2461320.5,
    )

    /**
     * Every form wraps the same placeholder comet object, so only the motion set on it differs
     * between cases.
     */
    private fun form(motion: MotionConfig?) =
        BookingForm(DeepSkyObject("NF", 1, "Comet", 0.0, 0.0, "comet", null, null)).also { it.motion = motion }

    @Test
    fun `a comet is framed at its head and tail on the night asked for`() {
        val frame = assertNotNull(
            CometFrameFactory.buildFrame(form(MotionConfig(kind = "comet", elements = elements)), night, site, TwilightType.ASTRONOMICAL),
        )
        assertEquals(night, frame.night)
        // Only ranges are checked: RA within 0 to 360 and Dec within -90 to 90 degrees.
        assertTrue(frame.head.raDeg in 0.0..360.0 && frame.head.decDeg in -90.0..90.0)
        // The tail's position angle only has to be a finite number, not NaN or infinite.
        assertTrue(frame.tail.positionAngleDeg.isFinite())
    }

    @Test
    fun `no frame without a comet's orbit`() {
        // Three cases: no motion, an asteroid that has elements, and a comet without elements. The
        // motion is printed in the failure message.
        for (motion in listOf(null, MotionConfig(kind = "asteroid", elements = elements), MotionConfig(kind = "comet"))) {
            assertNull(CometFrameFactory.buildFrame(form(motion), night, site, TwilightType.ASTRONOMICAL), "$motion")
        }
    }
}
