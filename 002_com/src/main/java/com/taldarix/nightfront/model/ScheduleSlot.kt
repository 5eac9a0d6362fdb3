/*
 * One timed schedule entry, holding its type, target, optional imaging block, subframe counts, and
 * the sky and forecast conditions for that time.
 */
package com.taldarix.nightfront.model

data class ScheduleSlot(
    val type: SlotType,
    val target: Target,
    val block: ImagingBlock?,
    val startEpochSec: Long,
    val durationSeconds: Int,
    val numSubframes: Int = 0,
    val expectedSubframes: Double = 0.0,
    val altitudeDeg: Double = 0.0,
    val airmass: Double = 0.0,
    val seeingForecast: Int? = 0,
    val transparencyForecast: Int? = 0,
    val cloudCoverPct: Int? = 0,
    val skyDarkness: Double = 0.0,
    val isAstronomicallyDark: Boolean = true,
    val moonAltDeg: Double? = null,
    val moonIllumination: Double? = null
) {
    /**
     * Start 1000 plus 300 s gives 1300; Schedule matches this against the next slot's start to
     * join a SLEW to a RESERVED slot.
     */
    val endEpochSec: Long get() = startEpochSec + durationSeconds

    val isImaging: Boolean get() = type == SlotType.IMAGING

    /** A SLEW of 0s. */
    val isZeroLengthSlew: Boolean get() = type == SlotType.SLEW && durationSeconds == 0

    /**
     * Nullable forecasts are passed through to PreferenceConditions unchanged.
     */
    fun toConditions(): PreferenceConditions =
        PreferenceConditions(seeingForecast, transparencyForecast, isAstronomicallyDark, moonAltDeg, moonIllumination)
}
