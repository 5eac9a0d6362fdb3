package com.taldarix.nightfront.model

/**
 * The minimum altitude at [azimuthDeg]: the horizon altitude there when
 * [profile] is usable, otherwise the flat [minAltitudeDeg].
 */
internal fun horizonAltitude(minAltitudeDeg: Double, profile: HorizonProfile?, azimuthDeg: Double): Double =
    if (profile != null && profile.isUsable) profile.altitudeAt(azimuthDeg) else minAltitudeDeg

/** [horizonAltitude] for [criteria]'s minimum altitude and horizon profile. */
internal fun minAltitudeFor(criteria: OptimizationCriteria, azimuthDeg: Double): Double =
    horizonAltitude(criteria.minAltitudeDeg, criteria.horizonProfile, azimuthDeg)

/** [value] modulo [modulus], shifted to be non-negative. */
private fun positiveMod(value: Double, modulus: Double): Double {
    val remainder = value % modulus
    return if (remainder < 0.0) remainder + modulus else remainder
}

/** True when [points] are in non-decreasing azimuth order. */
private fun isSortedByAzimuth(points: List<HorizonPoint>): Boolean {
    for (i in 1 until points.size) {
        if (points[i - 1].azimuthDeg > points[i].azimuthDeg) return false
    }
    return true
}
