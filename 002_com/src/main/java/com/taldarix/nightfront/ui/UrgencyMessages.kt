package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.PreferenceCondition
import com.taldarix.nightfront.scoring2.isSeeingBased

internal object UrgencyMessages {
    /** Keys of the urgency rules. */
    val urgencyRuleKeys: List<String> = listOf("cloud-urgency", "seeing-urgency", "transparency-urgency")

    /** Caveat shown when there is no forecast and a seeing-based preference is in use; null otherwise. */
    internal fun forecastNote(offline: Boolean, preferences: List<PreferenceCondition>): String? =
        if (offline && preferences.any(::isSeeingBased))
            "No forecast: Transparency rules never fire; Seeing rules fire only near a connected monitor's reading (a plan or a replan)."
        else
            null

    /** Caveat shown when there is no forecast and any urgency weight is non-zero; null otherwise. */
    internal fun urgencyNote(offline: Boolean, weights: List<Int>): String? =
        if (offline && weights.any { it != 0 })
            "No forecast: the urgency rules score nothing, except near a connected device's reading (a plan or a replan)."
        else
            null

    /**
     * The line describing what a plan run will do: [nightCount] nights over [horizonNights],
     * with [forecastNights] covered by the forecast, or no weather when [offline].
     */
    internal fun planSummary(nightCount: Int, horizonNights: Int, forecastNights: Int, offline: Boolean): String =
        when {
            // The offline cases come first, so a forecast count is never shown without weather;
            // more than one night gives the multi-night wording.
            offline && nightCount > 1 ->
                "Will plan across $nightCount nights (horizon $horizonNights) without weather"
            offline -> "Will plan 1 night without weather"
            nightCount > 1 ->
                "Will plan across $nightCount nights (horizon $horizonNights, forecast covers $forecastNights)"
            // One night with a forecast covering two or more nights names the coverage; with 0 or
            // 1 forecast nights, e.g. (1, 7, 0, false), it suggests loading a forecast.
            forecastNights > 1 ->
                "Will plan 1 night (horizon $horizonNights; forecast covers $forecastNights)"
            else -> "Will plan 1 night (load forecast for multi-night)"
        }
}
