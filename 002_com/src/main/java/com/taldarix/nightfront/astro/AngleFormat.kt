/*
 * Converts between decimal degrees and sexagesimal parts for right ascension (hours, where 15° is
 * one hour) and for signed declination-style angles. The formatting methods reduce their input to
 * a non-negative value and pass it to splitSexagesimal, which splits off whole units, minutes and
 * seconds and applies the carries. The parsing methods check each part with require, which throws
 * IllegalArgumentException, before summing the parts.
 */
package com.taldarix.nightfront.astro

import kotlin.math.abs

/**
 * Sexagesimal conversions for right ascension and declination. Seconds of
 * 59.9995 or more carry into the next minute, and 60 minutes into the next unit.
 */
object AngleFormat {
    data class Hms(val hours: Int, val minutes: Int, val seconds: Double)
    data class Dms(val negative: Boolean, val degrees: Int, val minutes: Int, val seconds: Double)

    /**
     * Example: 359.9999999° is 23.99999999 h; the seconds carry into minute 60, then into hour 24,
     * which wrapAt turns into 0h 0m 0s.
     */
    fun toHms(degrees: Double): Hms =
        splitSexagesimal(degrees.mod(360.0) / 15.0, 24).let {
                (hours, minutes, seconds) -> Hms(hours, minutes, seconds)
        }

    fun raToDegrees(hours: Int, minutes: Int, seconds: Double): Double {
        require(hours in 0..23) { "RA hours must be 0-23" }
        require(minutes in 0..59) { "RA minutes must be 0-59" }
        require(seconds >= 0.0 && seconds < 60.0) { "RA seconds must be 0-59.999" }
        return ((hours + minutes / 60.0 + seconds / 3_600.0) * 15.0).mod(360.0)
    }

    fun toDms(degrees: Double): Dms = toDmsLimited(degrees, maximumDegrees = 90)

    fun toDmsLimited(degrees: Double, maximumDegrees: Int): Dms {
        // The sign bit is read directly so that inputs between -1° and 0°, and -0.0, keep their
        // sign even though the whole degrees are 0.
        val negative = degrees.toRawBits() < 0L
        val (whole, minutes, seconds) = splitSexagesimal(
            abs(degrees), wrapAt = -1, explicitMaximum = maximumDegrees)
        return Dms(negative, whole, minutes, seconds)
    }

    fun dmsToDegrees(negative: Boolean, degrees: Int, minutes: Int, seconds: Double,
                     maximumDegrees: Int): Double {
        require(degrees in 0..maximumDegrees) { "Degrees must be 0-$maximumDegrees" }
        require(minutes in 0..59) { "Arcminutes must be 0-59" }
        require(seconds >= 0.0 && seconds < 60.0) { "Arcseconds must be 0-59.999" }
        val magnitude = degrees + minutes / 60.0 + seconds / 3_600.0
        val value = if (negative) -magnitude else magnitude
        // The clamp covers a whole part at the limit plus minutes: 90° 30' sums to 90.5 and is
        // returned as 90.
        return value.coerceIn(-maximumDegrees.toDouble(), maximumDegrees.toDouble())
    }

    private fun splitSexagesimal(value: Double, wrapAt: Int,
                                 explicitMaximum: Int? = null): Triple<Int, Int, Double> {
        // Truncation is toward zero; both callers pass only non-negative values.
        var whole = value.toInt()
        val fraction = value - whole
        val minuteValue = fraction * 60.0
        var minutes = minuteValue.toInt()
        var seconds = (minuteValue - minutes) * 60.0

        if (seconds >= 59.9995) {
            seconds = 0.0
            minutes += 1
        }
        if (minutes >= 60) {
            minutes = 0
            whole += 1
        }
        val maximum = explicitMaximum
        if (maximum != null) {
            whole = minOf(whole, maximum)
        } else if (wrapAt > 0 && whole >= wrapAt) {
            whole -= wrapAt
        }
        return Triple(whole, minutes, seconds)
    }
}
