package com.taldarix.nightfront.model

/**
 * One row on the timeline.
 *
 * Data-bearing fields default to zero / false, except
 * `isAstronomicallyDark`, which defaults to true.
 *
 * @property type IMAGING / SLEW / MERIDIAN_FLIP / DITHER / AUTOFOCUS.
 * @property target target of this slot.
 * @property block source [Candidate] of the imaging block, or null.
 * @property startEpochSec start time in epoch seconds.
 * @property durationSeconds slot length.
 * @property numSubframes integer subframe count budgeted in this slot.
 * @property expectedSubframes fractional count of subframes in this slot.
 * @property altitudeDeg target altitude over the slot.
 * @property airmass target airmass over the slot.
 * @property seeingForecast forecast seeing over the slot.
 * @property transparencyForecast forecast transparency over the slot.
 * @property cloudCoverPct forecast cloud cover in percent.
 * @property skyDarkness sky darkness over the slot.
 * @property isAstronomicallyDark whether the slot falls in astronomical darkness.
 */
data class ScheduleSlot(
    val type: SlotType,
    val target: Target,
    val block: Candidate?,
    val startEpochSec: Long,
    val durationSeconds: Int,
    val numSubframes: Int = 0,
    val expectedSubframes: Double = 0.0,
    val altitudeDeg: Double = 0.0,
    val airmass: Double = 0.0,
    val seeingForecast: Int = 0,
    val transparencyForecast: Int = 0,
    val cloudCoverPct: Int = 0,
    val skyDarkness: Double = 0.0,
    val isAstronomicallyDark: Boolean = true,
) {
    /**
     * Summed as Long so the Int duration widens first; start 1000 with 300 seconds ends at 1300.
     */
    val endEpochSec: Long get() = startEpochSec + durationSeconds

    /**
     * Only IMAGING counts; every other slot type reads as false.
     */
    val isImaging: Boolean get() = type == SlotType.IMAGING

    /** True for a slew slot of zero duration. */
    val isZeroLengthSlew: Boolean get() = type == SlotType.SLEW && durationSeconds == 0

    /**
     * A new PreferenceConditions on each read; unset forecasts appear as seeing 0, transparency 0,
     * dark true.
     */
    val skyConditions: PreferenceConditions
        get() = PreferenceConditions(seeingForecast, transparencyForecast, isAstronomicallyDark)
}
