package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/**
 * Prefers targets whose remaining visibility tonight is mostly below the seeing floor.
 *
 * When every remaining bin has a seeing forecast, the score is the fraction of them below the
 * floor. Otherwise it is the number of forecast bins below the floor over all remaining bins, so
 * bins without a forecast count as not below it.
 */
object SeeingUrgency : ScoringCriterion {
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
            val forecast = window.seeingForecast ?: continue
            withData++
            if (forecast >= context.config.seeingFloor) aboveFloor++
        }
        // With no seeing forecasts at all, the score is 0 rather than treating every bin as below
        // the floor.
        if (withData == 0) return 0.0
        // For example, 4 bins with 3 forecasts, 1 of them at or above the floor, score (3 − 1) / 4
        // = 0.5.
        if (withData != windows.size) return (withData - aboveFloor).toDouble() / windows.size
        val aboveFraction = aboveFloor.toDouble() / withData.toDouble()
        // For example, 4 forecast bins with 1 at or above the floor score 0.75.
        return 1.0 - aboveFraction
    }

    private const val KEY = "seeing-urgency"
    private const val LABEL = "Seeing urgency"
    private const val DESCRIPTION = "Prefers targets whose remaining window tonight is mostly below the seeing floor."

    private const val WEIGHT = 0
}
