package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.ScheduleDecoder

/**
 * Prefers targets whose usable filters have the most room over the moon separation they require.
 * The smallest margin among the target's filters is what counts.
 */
object MoonMargin : ScoringCriterion {
    override val identifier = KEY
    override val displayName = LABEL
    override val description = DESCRIPTION
    override val weight = WEIGHT

    override fun score(target: Target, context: ScoringContext): Double {
        val window = context.currentWindow
        // This sentinel survives only when no filter has a moon separation in this window.
        var worstMargin = Double.MAX_VALUE
        for (block in context.filtersFor(target)) {
            // Filters with no separation entry for this window are left out of the minimum.
            val separation = window.moonSeparationDeg[block] ?: continue
            val threshold = ScheduleDecoder.scoreAt(
                block.filterPlan.moonAvoidance,
                window.moonAgeDays,
                window.moonAltDeg,
                context.criteria,
            )
            // This is negative when the moon is closer than the filter's threshold. The final
            // clamp turns that into 0.
            val margin = separation - threshold
            if (margin < worstMargin) worstMargin = margin
        }
        // With no separation data at all, the target gets the lowest score.
        if (worstMargin == Double.MAX_VALUE) return 0.0
        // Scales the margin in degrees onto 0..1, 180° being the widest possible separation.
        return (worstMargin / 180.0).coerceIn(0.0, 1.0)
    }

    private const val KEY = "moon-margin"
    private const val LABEL = "Moon margin"
    private const val DESCRIPTION = "Prefers targets whose usable filters are furthest from the moon's required separation."

    private const val WEIGHT = 0
}
