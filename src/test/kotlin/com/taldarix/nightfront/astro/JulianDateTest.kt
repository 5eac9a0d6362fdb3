/*
 * Checks the JulianDate conversions from epoch seconds, from a calendar date with day fraction,
 * and to centuries since J2000.
 */
package com.taldarix.nightfront.astro

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class JulianDateTest {
    @Test
    fun `J2000 noon and the leap-day month shift give the published Julian dates`() {
        assertEquals(2451545.0, JulianDate.julianDateFromEpoch(Instant.parse("2000-01-01T12:00:00Z").epochSecond), 1e-9)
        // February counts as month 14 of the previous year: 2024-02-29 00:00 UT is JD 2460369.5.
        assertEquals(2460369.5, JulianDate.julianDay(2024, 2, 29, 0.0), 1e-9)
        // 36525 days make one Julian century, so one century past J2000 gives exactly 1.0.
        assertEquals(1.0, JulianDate.julianCenturies(2451545.0 + 36525.0), 1e-12)
    }
}
