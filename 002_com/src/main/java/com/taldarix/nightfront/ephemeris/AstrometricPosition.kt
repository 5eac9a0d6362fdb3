/*
 * Carries a position seen from an observer, with distance and light-travel time.
 */
package com.taldarix.nightfront.ephemeris

data class AstrometricPosition(val raDeg: Double, val decDeg: Double, val distanceAu: Double, val lightTimeDays: Double)
