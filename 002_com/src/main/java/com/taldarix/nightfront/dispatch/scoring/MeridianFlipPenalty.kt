/*
 * Scores a target 1.0 or 0.0, and 0.0 only when its meridian crossing falls inside the stint that
 * begins at the window start.
 */
package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.ScheduleDecoder

/**
 * Prefers targets that can image for the full expected stint without crossing the meridian.
 */
object MeridianFlipPenalty : ScoringCriterion {
    override val identifier = KEY
    override val displayName = LABEL
    override val description = DESCRIPTION
    override val weight = WEIGHT

    override fun score(target: Target, context: ScoringContext): Double {
        // A target with no crossing time gets the full score.
        val dwell = ScheduleDecoder.timeToMeridian(target, context.currentWindow) ?: return 1.0
        if (dwell < context.windowStart) return 1.0
        // With start 1000 and minimum stint 600, a crossing at 1300 scores 0.0 and one at 1700
        // scores 1.0. A crossing at exactly 1600 still scores 0.0.
        if (context.windowStart + context.minimumWindowSeconds(target) < dwell) return 1.0
        return 0.0
    }

    private const val KEY = "meridian-flip-penalty"
    private const val LABEL = "Avoid meridian flip"
    private const val DESCRIPTION =
        "Prefers targets that will not need a meridian flip during the stint about to start."

    private const val WEIGHT = 0
}
