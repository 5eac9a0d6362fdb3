/*
 * Returns the shorter arc between two angles in degrees, from 0 to 180; 350 and 10 give 20.
 */
package com.taldarix.nightfront.discovery

import kotlin.math.abs

fun angularDistance(a: Double, b: Double): Double {
    val diff = abs(a - b) % 360.0
    return if (diff > 180.0) 360.0 - diff else diff
}
