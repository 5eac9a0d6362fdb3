/*
 * Checks that nightSpan gives a sunset, a sunrise and a dark interval between them. buildSchedule
 * must sample a target across that span in steps of at most 300 s, with shaded ranges only inside
 * the dark interval, and sampleSeries must produce the same number of samples.
 */
package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DaylightCalculatorTest {
    @Test
    fun `a night runs from sunset to sunrise on a 300 s grid, and a polar summer has none`() {
        val site = Location(48.0, 11.0)
        val span = assertNotNull(DaylightCalculator.nightSpan(LocalDate.of(2026, 1, 15), site, TwilightType.ASTRONOMICAL))
        val dark = assertNotNull(span.night)
        assertTrue(span.sunset < dark.first && dark.last < span.sunrise)
        val track = DaylightCalculator.buildSchedule(83.8, -5.4, site, span, 20.0, null)
        assertEquals(span.sunset, track.samples.first().t)
        assertEquals(span.sunrise, track.samples.last().t)
        assertTrue(track.samples.zipWithNext().all { (a, b) -> b.t - a.t in 1..300 })
        assertTrue(track.shaded.all { it.first >= dark.first && it.last <= dark.last })
        assertEquals(track.samples.size, DaylightCalculator.sampleSeries(site, span).samples.size)

        // At 78° north in midsummer the Sun stays up even past civil twilight, so nightSpan
        // returns null.
        assertNull(DaylightCalculator.nightSpan(LocalDate.of(2026, 6, 21), Location(78.0, 15.0), TwilightType.CIVIL))
    }
}
