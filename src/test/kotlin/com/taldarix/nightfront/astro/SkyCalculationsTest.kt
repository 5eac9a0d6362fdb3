/*
 * Checks the sky helpers: night windows and dark tests for a site, Moon phase and position,
 * airmass, mean sidereal time, horizon interpolation and conversion to altitude. Each check
 * compares against a value with a known answer, such as the pole's altitude or the Moon's distance
 * from itself.
 */
package com.taldarix.nightfront.astro

import com.taldarix.nightfront.model.HorizonPoint
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.applyHorizon
import java.time.Instant
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SkyCalculationsTest {
    private val montreal = Location(45.5, -73.6, timezoneId = "America/Toronto")

    @Test
    fun `the dark window of a winter night runs from astronomical dusk to dawn`() {
        val night = NightWindows.nightRange(LocalDate.of(2026, 12, 16), montreal, TwilightType.ASTRONOMICAL)
        // Astronomical twilight in Montreal mid-December ends near 18:10 local and starts near 05:50.
        val dusk = Instant.ofEpochSecond(night.first).toString()
        val dawn = Instant.ofEpochSecond(night.last).toString()
        // The UTC prefixes allow some slack around the expected times. The site is five hours
        // behind UTC in winter, so 18:10 local is 23:10 UTC and 05:50 local is 10:50 UTC.
        assertTrue(dusk.startsWith("2026-12-16T23:") || dusk.startsWith("2026-12-16T22:5"), dusk)
        assertTrue(dawn.startsWith("2026-12-17T10:") || dawn.startsWith("2026-12-17T11:"), dawn)
        assertTrue(NightWindows.isDark(montreal, (night.first + night.last) / 2))
        // 17:00 UTC is midday at the site, so the sky is not dark.
        assertFalse(NightWindows.isDark(montreal, Instant.parse("2026-12-16T17:00:00Z").epochSecond))
        // 02:00 local belongs to the evening before.
        assertEquals(LocalDate.of(2026, 12, 16), NightWindows.nightDate(Instant.parse("2026-12-17T07:00:00Z").epochSecond, montreal))
    }

    @Test
    fun `the Moon is full near the published full moon and new near the new moon`() {
        // Full Moon 2026-12-24 01:28 UT, new Moon 2026-12-09 00:52 UT.
        assertTrue(MoonPosition.illuminatedFraction(Instant.parse("2026-12-24T01:28:00Z").epochSecond) > 0.98)
        assertTrue(MoonPosition.illuminatedFraction(Instant.parse("2026-12-09T00:52:00Z").epochSecond) < 0.02)
        val (ra, dec) = MoonPosition.equatorialPosition(Instant.parse("2026-12-24T01:28:00Z").epochSecond)
        // The Moon is zero degrees from its own position.
        assertEquals(0.0, MoonPosition.angularDistance(ra, dec, Instant.parse("2026-12-24T01:28:00Z").epochSecond), 1e-6)
    }

    @Test
    fun `airmass, sidereal time and the horizon profile`() {
        assertEquals(1.0, Airmass.airmass(90.0), 0.01)
        // A plane-parallel atmosphere gives 1 / sin 30° = 2; the 0.02 tolerance leaves room for a
        // model that differs slightly.
        assertEquals(2.0, Airmass.airmass(30.0), 0.02)
        // GMST at J2000.0 noon is 280.46°.
        assertEquals(280.46061837, Frame.meanSiderealTime(2451545.0), 1e-6)
        val profile = HorizonProfile(listOf(HorizonPoint(10.0, 2.0), HorizonPoint(20.0, 6.0)))
        // 15.0 lies halfway between the points at 10 and 20, so the interpolated value is 4,
        // halfway between 2 and 6. A profile with a single point gives back the first argument,
        // 30, instead.
        assertEquals(4.0, applyHorizon(30.0, profile, 15.0), 1e-9)
        assertEquals(30.0, applyHorizon(30.0, HorizonProfile(listOf(HorizonPoint(10.0, 2.0))), 15.0))
        val altAz = HorizonCalculator.toAltAz(0.0, 90.0, montreal, Instant.parse("2026-12-16T00:00:00Z").epochSecond)
        // Declination 90° is the celestial pole, whose altitude equals the site latitude of 45.5°
        // at any time.
        assertEquals(45.5, altAz.altitude, 0.01)
    }
}
