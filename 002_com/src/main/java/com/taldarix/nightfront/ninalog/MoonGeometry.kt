package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.MoonBrightness

/**
 * Position and phase of the Moon, with the Sun's altitude, for one instant.
 */
data class MoonGeometry(
    val moonAltDeg: Double,
    val separationDeg: Double,
    val illumination: Double,
    val ageDays: Double,
    val sunAltDeg: Double,
) {
    /** Phase angle derived from [illumination]. */
    val phaseAngleDeg: Double get() = MoonBrightness.phaseAngleFromFraction(illumination)
    /**
     * Altitude exactly 0.0 counts as down; the horizon itself is not "up".
     */
    val isMoonUp: Boolean get() = moonAltDeg > 0.0
}
