package com.taldarix.nightfront.model

/**
 * The minimum altitude at [azimuthDeg]: the horizon altitude there when
 * [profile] is usable, otherwise the flat [minAltitudeDeg].
 */
fun applyHorizon(minAltitudeDeg: Double, profile: HorizonProfile?, azimuthDeg: Double): Double =
    if (profile != null && profile.hasAtLeastTwoPoints()) profile.altitudeAt(azimuthDeg) else minAltitudeDeg

/** [applyHorizon] for [criteria]'s minimum altitude and horizon profile. */
fun applyCriteria(criteria: OptimizationCriteria, azimuthDeg: Double): Double =
    applyHorizon(criteria.minAltitudeDeg, criteria.horizon, azimuthDeg)

/** [value] modulo [modulus], shifted to be non-negative. */
internal fun positiveMod(value: Double, modulus: Double): Double {
    val remainder = value % modulus
    return if (remainder < 0.0) remainder + modulus else remainder
}

/** True when [points] are in non-decreasing azimuth order. */
internal fun isSortedByAzimuth(points: List<HorizonPoint>): Boolean {
    for (i in 1 until points.size) {
        if (points[i - 1].azimuthDeg > points[i].azimuthDeg) return false
    }
    return true
}
