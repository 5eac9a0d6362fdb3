package com.taldarix.nightfront.ui

// Pieces of ExportHelpers.kt that nothing reaches (no page calls them), moved here unchanged;
// bring one back into ExportHelpers.kt when a caller reaches it.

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
