package com.taldarix.nightfront.astro

/**
 * Converts between decimal degrees and sexagesimal coordinates (h/m/s and d/m/s).
 */
object CoordinateConverter {

    data class Hms(val hours: Int, val minutes: Int, val seconds: Double)
    data class Dms(val negative: Boolean, val degrees: Int, val minutes: Int, val seconds: Double)

    /**
     * Splits a right ascension in decimal degrees into (hours, minutes, seconds).
     */
    fun toHms(degrees: Double): Hms {
        /**
         * mod with a positive divisor never returns a negative value, so -15° becomes 345°, which
         * is 23 h.
         */
        val normalized = degrees.mod(360.0)
        val totalHours = normalized / 15.0
        return splitSexagesimal(totalHours, wrapAt = 24, maxDegrees = null)
            .let { (h, m, s) -> Hms(h, m, s) }
    }

    /**
     * Converts hours/minutes/seconds into decimal RA degrees, validating input.
     */
    fun hoursToDegrees(hours: Int, minutes: Int, seconds: Double): Double {
        // Together these limits cap the result below 360, so mod(360) only normalizes
        // floating-point error.
        require(hours in 0..23) { "RA hours must be 0-23" }
        require(minutes in 0..59) { "RA minutes must be 0-59" }
        require(seconds >= 0.0 && seconds < 60.0) { "RA seconds must be 0-59.999" }
        return ((hours + minutes / 60.0 + seconds / 3600.0) * 15.0).mod(360.0)
    }

    /**
     * Splits a declination (limited to ±90 degrees) into sign + (degrees, minutes, seconds).
     */
    fun declinationToDms(degrees: Double): Dms = toDms(degrees, 90)

    /**
     * Splits a signed declination (degrees) into sign + (degrees, minutes, seconds).
     */
    fun toDms(degrees: Double, maxDegrees: Int): Dms {
        // Tests the sign bit, so -0.0 also counts as negative.
        val negative = degrees.toRawBits() < 0L
        val magnitude = kotlin.math.abs(degrees)
        return splitSexagesimal(magnitude, wrapAt = -1, maxDegrees = maxDegrees)
            .let { (d, m, s) -> Dms(negative, d, m, s) }
    }

    /**
     * Inverse of toDms. negative with zero magnitude yields -0.0.
     */
    fun dmsToDegrees(
        negative: Boolean,
        degrees: Int,
        minutes: Int,
        seconds: Double,
        maxDegrees: Int,
    ): Double {
        require(degrees in 0..maxDegrees) { "Degrees must be 0-$maxDegrees" }
        require(minutes in 0..59) { "Arcminutes must be 0-59" }
        require(seconds >= 0.0 && seconds < 60.0) { "Arcseconds must be 0-59.999" }
        val magnitude = degrees + minutes / 60.0 + seconds / 3600.0
        // Fields can exceed the cap even when each passes validation: 90°30′ with maxDegrees 90
        // gives 90.5, which clamps to 90.
        return (if (negative) -magnitude else magnitude).coerceIn(-maxDegrees.toDouble(), maxDegrees.toDouble())
    }

    /**
     * Splits a non-negative value into (whole, minutes, seconds) with configurable rollover.
     */
    private fun splitSexagesimal(
        value: Double,
        wrapAt: Int,
        maxDegrees: Int?,
    ): Triple<Int, Int, Double> {
        var whole = value.toInt()
        val fractionalMinutes = (value - whole) * 60.0
        var minutes = fractionalMinutes.toInt()
        var seconds = (fractionalMinutes - minutes) * 60.0

        // Seconds at or above 59.9995 carry into the next minute. For example, 0.99999999 h splits
        // to 0h 59m 59.99996s and then carries to 1h 0m 0s.
        if (seconds >= 59.9995) {
            seconds = 0.0
            minutes += 1
        }
        // The carry can reach 60 minutes, which rolls over into the whole part.
        if (minutes >= 60) {
            minutes = 0
            whole += 1
        }

        when {
            // Only one rule applies. A non-null maxDegrees caps the whole part and wrapAt is
            // ignored; otherwise 24 h wraps to 0 h. Minutes and seconds are kept when capping.
            maxDegrees != null -> whole = whole.coerceAtMost(maxDegrees)
            wrapAt > 0 && whole >= wrapAt -> whole -= wrapAt
        }

        return Triple(whole, minutes, seconds)
    }
}
