package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** This night's dark span, dusk to dawn, and its length. */
data class NightDarkness(val dusk: LocalDateTime, val dawn: LocalDateTime) {
    /**
     * Recomputed on every access from dusk and dawn.
     */
    val darkHours: Double
        get() = hoursBetween(dusk, dawn)
}
