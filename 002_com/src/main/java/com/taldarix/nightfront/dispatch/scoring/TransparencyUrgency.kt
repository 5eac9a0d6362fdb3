package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/**
 * Prefers targets whose remaining window tonight is mostly below the transparency floor.
 *
 * When every remaining bin has a transparency forecast, the score is the fraction of them below
 * [DispatchScoringConfig.transparencyFloor]. Otherwise it is the number of forecast bins below the
 * floor over all remaining bins, so bins without a forecast count as not below it.
 */
object TransparencyUrgency : ScoringCriterion {
    override val identifier = KEY
    override val displayName = LABEL
    override val description = DESCRIPTION
    override val weight = WEIGHT

    override fun score(target: Target, context: ScoringContext): Double {
        val windows = context.windowsFor(target)
        if (windows.isEmpty()) return 0.0

        var withData = 0
        var aboveFloor = 0
        for (window in windows) {
            val forecast = window.transparencyForecast ?: continue
            withData++
            if (forecast >= context.config.transparencyFloor) aboveFloor++
        }
        // With no transparency forecasts at all, the score is 0 rather than treating every bin as
        // below the floor.
        if (withData == 0) return 0.0
        // With partial coverage, unforecast bins still count in the denominator. For example, 5
        // bins with 2 forecasts, both below the floor, score 2 / 5 = 0.4.
        if (withData != windows.size) {
            return (withData - aboveFloor).toDouble() / windows.size
        }
        // A forecast equal to the floor counts as above it here. For example, 3 of 4 bins at or
        // above the floor score 0.25.
        val aboveFraction: Double = aboveFloor.toDouble() / withData.toDouble()
        return 1.0 - aboveFraction
    }

    private const val KEY = "transparency-urgency"
    private const val LABEL = "Transparency urgency"
    private const val DESCRIPTION = "Prefers targets whose remaining window tonight is mostly below the transparency floor."

    private const val WEIGHT = 0
}
