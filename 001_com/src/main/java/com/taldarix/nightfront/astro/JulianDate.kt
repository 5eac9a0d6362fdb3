package com.taldarix.nightfront.astro

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Julian Date conversion utilities.
 */
object JulianDate {

    /**
     * Returns the Julian Date for the given Unix epoch time (UTC seconds).
     */
    fun julianDateFromEpoch(epochSeconds: Long): Double {
        // epochSeconds carries no fraction, so the hour fraction is exact to the second.
        val time = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneOffset.UTC)
        val fractionalHours = time.hour + (time.minute / 60.0) + (time.second / 3600.0)
        return julianDay(time.year, time.monthValue, time.dayOfMonth, fractionalHours)
    }

    /**
     * Calculates the Julian Date for a given date and fractional hour of day (UTC).
     */
    /** The Julian date of a Unix instant, as [julianDateFromEpoch]. */
    fun julianDay(epochSecond: Long): Double = julianDateFromEpoch(epochSecond)

    fun julianDay(year: Int, month: Int, day: Int, hours: Double): Double {
        var y = year
        var m = month
        // January and February count as months 13 and 14 of the previous year, which keeps the
        // leap day at the end of the year.
        if (month <= 2) {
            y -= 1
            m += 12
        }
        val a = Math.floorDiv(y, 100)
        // b is the Gregorian calendar correction. As a check, 2000-01-01 at 12h gives y 1999, m
        // 13, a 19, b -13 and JD 2451545.0.
        val b = 2 - a + Math.floorDiv(a, 4)
        val jd = Math.floor(365.25 * (y + 4716)) +
            Math.floor(30.6001 * (m + 1)) +
            day +
            (hours / 24.0) +
            b -
            1524.5
        return jd
    }

    /**
     * Zero at JD 2451545.0. One unit equals 36525 days.
     */
    fun julianCenturies(jd: Double): Double = (jd - 2451545.0) / 36525.0
}
