package com.taldarix.nightfront.astro

import java.util.Locale
import kotlin.math.abs

/**
 * Returns the smallest angular difference (0-180) between two angles expressed in degrees.
 */
fun angularDifference(d1: Double, d2: Double): Double {
    // Adding 540 (360 + 180) offsets the result so that the final abs yields the short-way gap.
    // For example, 350° and 10° give 880 % 360 = 160, and |160 - 180| = 20.
    var diff = (d1 - d2 + 540.0) % 360.0
    if (diff < 0) diff += 360.0
    return abs(diff - 180.0)
}

fun formatDegrees(value: Double?): String = String.format(Locale.US, "%.2f°", value)

/**
 * Formats an angle in degrees adaptively: below one degree shows arcseconds
 * (`″`, for values under one arcminute) or arcminutes (`′`); one degree and
 * above shows degrees.
 */
fun formatAngle(value: Double): String = when {
    value < 1.0 / 60.0 -> String.format("%.0f″", value * 3600.0)
    value < 1.0 -> String.format("%.1f′", value * 60.0)
    else -> String.format("%.2f°", value)
}
