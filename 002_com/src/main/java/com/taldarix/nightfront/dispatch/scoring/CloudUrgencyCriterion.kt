package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/**
 * Prefers targets whose remaining imaging windows are threatened by forecast cloud.
 *
 * The score is the share of the target's remaining windows whose forecast cloud
 * cover is above [cloudCeilingPct][com.taldarix.nightfront.model.DispatchScoringConfig.cloudCeilingPct].
 * Windows without a forecast count as clear; when no window has a forecast,
 * the score is `0`.
 */
object CloudUrgencyCriterion : ScoringCriterion {
    override val identifier = "cloud-urgency"
    override val displayName = "Cloud urgency"
    override val description = "Prefers targets whose remaining window tonight is about to be lost to forecast cloud."
    /**
     * With a default weight of 0, this criterion only counts when the config gives it a weight.
     */
    override val weight = 0

    override fun score(target: Target, context: ScoringContext): Double {
        val windows = context.windowsFor(target)
        if (windows.isEmpty()) return 0.0
        var forecasted = 0
        var clear = 0
        windows.forEach { bin ->
            bin.cloudCoverPct?.let {
                forecasted++
                if (it <= context.config.cloudCeilingPct) clear++
            }
        }
        return when {
            forecasted == 0 -> 0.0
            // When every window has a forecast, this is the cloudy share: 1 clear of 4 gives 0.75.
            forecasted == windows.size -> 1.0 - clear.toDouble() / forecasted
            else -> (forecasted - clear).toDouble() / windows.size
        }
    }
}
