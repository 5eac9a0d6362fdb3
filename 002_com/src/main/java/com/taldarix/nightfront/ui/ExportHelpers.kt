package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.AltitudeSite

/** The site entries for export: every saved site, or a single entry built from the current
 * site fields when there are none. */
internal fun AnalysisState.toNinaEntries(): List<AltitudeSite> =
    if (sites.isNotEmpty()) sites.map { AltitudeSite(it.id, it.name, it.latDeg, it.lonDeg) }
    else listOf(AltitudeSite(null, siteName.trim(), siteLatDeg, siteLonDeg))

/** The minimum altitude resolved for the azimuth, and whether the resolved horizon profile
 * holds that altitude, so it cannot be set by hand. */
internal fun AnalysisState.horizonAltitude(azimuthDeg: String?): Pair<Double, Boolean> {
    // A missing profile, or one with fewer than two points, does not hold the altitude.
    val (minAltitude, profile) = resolveHorizon(azimuthDeg)
    return minAltitude.toDouble() to (profile?.hasAtLeastTwoPoints ?: false)
}

/** Sets the minimum altitude at the azimuth unless an error is pending or a horizon profile
 * holds it, and reports the outcome on the status line. */
internal fun AnalysisState.applyAltitude(azimuthDeg: String?, key: String, degrees: Int) {
    // A pending horizon error is shown instead, and the altitude stays unchanged.
    horizonError?.let { status.post(it); return }
    // A profile-held altitude takes precedence over a typed one.
    if (horizonAltitude(azimuthDeg).second) {
        status.post(LogTextFormatter.describeCustomHorizon(key))
        return
    }
    setHorizonAltitude(azimuthDeg, degrees.toFloat())
    status.post(LogTextFormatter.describeMinAltitudeSet(key, degrees))
}

/**
 * Applies a typed value. Returns true when the state holds the parsed value afterwards;
 * text that does not parse returns false with the state untouched, and a pending error is
 * posted instead of changing the state.
 */
internal fun AnalysisState.applyFocusSetting(value: String): Boolean {
    val parsed = LogTextFormatter.parseAltitudeLimit(value)
    return when {
        parsed == null -> false
        // A value equal to the current focus counts as applied, even while an error is pending.
        parsed == focus -> true
        else -> {
            val rejection = horizonError
            // The error is posted and the focus stays unchanged.
            if (rejection != null) { status.post(rejection); false }
            else {
                setFocus(parsed)
                true
            }
        }
    }
}
