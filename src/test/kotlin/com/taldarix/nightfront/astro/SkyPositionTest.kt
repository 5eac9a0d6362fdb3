/*
 * Checks SkyPosition's altitude and hour-angle arithmetic at a fixed instant, and
 * FeasibilityFinder's search for the run of feasible days around a chosen date.
 */
package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.Location
import java.time.LocalDate
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SkyPositionTest {
    @Test
    fun `the pole stands at the site's latitude and a star culminates at hour angle zero`() {
        val site = Location(48.0, 11.0)
        val t = 1_768_518_000L
        assertEquals(48.0, SkyPosition.altitude(0.0, 90.0, site, t), 1e-6)
        val lst = SkyPosition.localHourAngle(0.0, site, t)
        val onMeridian = SkyPosition.position(lst, 10.0, site, t)
        // On the meridian, a star at declination 10° culminates at 90 − 48 + 10 = 52°.
        assertEquals(90.0 - 48.0 + 10.0, onMeridian.altitude, 1e-6)
        assertTrue(abs(SkyPosition.signedHourAngle(lst + 200.0, site, t) - 160.0) < 1e-6)
    }

    @Test
    fun `a feasible run around the chosen date has known ends`() {
        val day = LocalDate.of(2026, 1, 15)
        // Seven daily samples are centred on the date. Days −1 to +1 carry 5.0, above the 1.0
        // passed in, and the zeros on either side make both ends of the run known.
        val samples = (0..6).map { EphemerisSample(day.plusDays(it - 3L), if (it in 2..4) 5.0 else 0.0) }
        assertEquals(FeasibleWindow(day.minusDays(1), day.plusDays(1), currentlyFeasible = true, startKnown = true, endKnown = true),
            FeasibilityFinder.findFeasibleWindow(samples, 1.0, day))
    }
}
