package com.taldarix.nightfront.ninalog

/**
 * Keys of the NINA settings that are read, with the overhead actions each is associated with and a
 * display label for each.
 */
object NinaSettingsKeys {
    // Solve & slew.
    const val SOLVE_EXPOSURE = "solve-exposure" // seconds
    const val ROTATOR_TOLERANCE = "rotator-tolerance" // degrees
    const val CENTERING_TOLERANCE = "centering-tolerance" // arcminutes
    const val NINA_VERSION = "nina-version"

    /** The [OverheadAction]s associated with a NINA setting. */
    fun actionsFor(key: String): Set<OverheadAction> = when (key) {
        // All three solve-and-slew settings map to both SLEW and FLIP. NINA_VERSION and unknown
        // keys give an empty set.
        SOLVE_EXPOSURE, ROTATOR_TOLERANCE, CENTERING_TOLERANCE ->
            setOf(OverheadAction.SLEW, OverheadAction.FLIP)
        else -> emptySet()
    }

    /** Short human label for a setting key; unknown keys are returned as they are. */
    fun label(key: String): String = when (key) {
        // The units in these labels match the unit notes on the key constants.
        SOLVE_EXPOSURE -> "NINA plate-solve exposure (s)"
        ROTATOR_TOLERANCE -> "NINA rotator tolerance (°)"
        CENTERING_TOLERANCE -> "NINA centering tolerance (arcmin)"
        NINA_VERSION -> "NINA version"
        else -> key
    }
}
