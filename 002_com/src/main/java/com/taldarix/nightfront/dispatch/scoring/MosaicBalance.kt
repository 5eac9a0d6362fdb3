package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/**
 * A complement to [PercentComplete]: where that criterion prefers whichever target is furthest
 * along, this prefers whichever panel of a mosaic is furthest behind its siblings.
 *
 * Scores how far the target's completion lies below the average completion of its mosaic group,
 * and zero when it is at or above that average.
 */
internal object MosaicBalance : ScoringCriterion {
    override val identifier = KEY
    override val displayName = LABEL
    override val description = DESCRIPTION
    override val weight = WEIGHT

    override fun score(target: Target, context: ScoringContext): Double {
        val sameNameTargets = context.sameNameTargets(target)
        // A target with no mosaic siblings gets no boost.
        if (sameNameTargets.isEmpty()) return 0.0

        var groupFilterScoreSum = 0.0
        for (candidate in sameNameTargets) {
            groupFilterScoreSum += context.filterScore(candidate)
        }
        // For example, filter scores of 0.2, 0.6 and 1.0 average to 0.6. A panel at 0.2 then
        // scores 0.4.
        val groupAverage = groupFilterScoreSum / sameNameTargets.size.toDouble()
        val ownFilterScore = context.filterScore(target)
        if (ownFilterScore >= groupAverage) return 0.0
        // This gap is not clamped. It stays within 0..1 only while filter scores do.
        return groupAverage - ownFilterScore
    }

    private const val KEY = "mosaic-completion"
    private const val LABEL = "Balance mosaic panels"
    private const val DESCRIPTION =
        "Prefers whichever panel of a mosaic is behind its siblings. Opposes \u201cpercent complete\u201d."

    private const val WEIGHT = 0
}
