package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.applyCriteria
import kotlin.ranges.coerceIn

/**
 * Prefers targets that are currently high in the sky.
 *
 * The score ramps from `0.0` at the minimum altitude (the horizon with the
 * optimization criteria applied) to `1.0` at the zenith.
 */
object AltitudeCriterion : ScoringCriterion {
    override val identifier = "altitude"
    override val displayName = "Altitude"
    override val description = "Prefers targets that are currently high in the sky."
    /**
     * With a default weight of 0, totalScore skips this criterion unless the config overrides the
     * weight.
     */
    override val weight = 0

    override fun score(target: Target, context: ScoringContext): Double {
        val raDeg = context.session.schedule.raDegAt(target, context.windowStart)
        val decDeg = context.session.schedule.decDegAt(target, context.windowStart)
        val altAz = HorizonCalculator.toAltAz(raDeg, decDeg, context.session.location, context.windowStart)

        val minAlt = applyCriteria(context.criteria, altAz.azimuth)
        val range = 90.0 - minAlt
        // A minimum altitude at or above 90 leaves no range, so this returns 0 instead of dividing
        // by it.
        if (range <= 0.0) return 0.0
        // With a minimum of 30 and an altitude of 60, this gives 30 / 60 = 0.5. Altitudes below
        // the minimum clamp to 0.
        return ((altAz.altitude - minAlt) / range).coerceIn(0.0, 1.0)
    }
}
