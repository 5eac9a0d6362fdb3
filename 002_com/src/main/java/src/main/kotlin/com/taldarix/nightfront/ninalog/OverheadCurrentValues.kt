/*
 * Holds the current minutes for each overhead delay kind and returns the value for a given kind.
 */
package com.taldarix.nightfront.ninalog

/**
 * Current values, in minutes, for the four overhead delays.
 */
data class OverheadCurrentValues(
    val slewCenterRotateMinutes: Double,
    val meridianFlipMinutes: Double,
    val ditherMinutes: Double,
    val autofocusMinutes: Double,
) {
    /**
     * The when has no else branch, so adding a kind to OverheadDelayKind stops compilation until a
     * matching branch is added here.
     */
    fun minutesFor(setting: OverheadDelayKind): Double = when (setting) {
        OverheadDelayKind.SLEW_CENTER_ROTATE -> slewCenterRotateMinutes
        OverheadDelayKind.MERIDIAN_FLIP -> meridianFlipMinutes
        OverheadDelayKind.DITHER -> ditherMinutes
        OverheadDelayKind.AUTOFOCUS -> autofocusMinutes
    }
}
