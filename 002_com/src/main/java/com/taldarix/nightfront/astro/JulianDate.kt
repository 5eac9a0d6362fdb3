package com.taldarix.nightfront.astro

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.floor

/**
 * Julian-date arithmetic used by the lunar calculations.
 *
 * The Julian Day is the continuous count of days since 4713 BC; it is the
 * common time scale those astronomical algorithms are written in.
 */
object JulianDate {

    /** The Julian Day for the given instant, with the UTC calendar fields decomposed. */
    fun julianDay(epochSecond: Long): Double {
        // The calendar fields are read in UTC, so the result does not depend on the device's time
        // zone. Only whole seconds reach here.
        val dateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC)
        return julianDayFromCalendar(
            year = dateTime.year,
            month = dateTime.monthValue,
            day = dateTime.dayOfMonth,
            hoursOfDay = dateTime.hour + dateTime.minute / 60.0 + dateTime.second / 3600.0
        )
    }

    /** The Julian Day for an explicit calendar date and (possibly fractional) hour of day. */
    fun julianDayFromCalendar(year: Int, month: Int, day: Int, hoursOfDay: Double): Double {
        // January and February count as months 13 and 14 of the previous year.
        val y = if (month <= 2) year - 1 else year
        // Shifting the year start to March puts any leap day at the end of the counted year, so
        // the month term below needs no leap-year case.
        val m = if (month <= 2) month + 12 else month
        // floorDiv rounds toward negative infinity, which keeps the correction right for years
        // before 1. Example: 2000-01-01 12:00 gives y=1999, m=13, a=19, then 2452653 + 428 + 1 +
        // 0.5 - 13 - 1524.5 = 2451545.0.
        val a = Math.floorDiv(y, 100)
        // (2 - a + a / 4) is the Gregorian calendar correction.
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + hoursOfDay / 24.0 + (2 - a + Math.floorDiv(a, 4)) - 1524.5
    }

    /** Julian centuries elapsed since the J2000.0 epoch (Julian Day 2451545.0). */
    fun julianCenturies(julianDay: Double): Double = (julianDay - 2451545.0) / 36525.0
}
