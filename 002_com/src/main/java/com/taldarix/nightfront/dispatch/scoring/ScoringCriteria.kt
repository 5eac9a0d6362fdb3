package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/** Central registry of every [ScoringCriterion], and the composite scorer that combines them. */
object ScoringCriteria {

    /** All registered criteria, in a stable order. */
    val criteria: List<ScoringCriterion> = listOf(
        PercentComplete,
        ProjectPriority,
        SettingSoonest,
        TargetSwitchPenalty,
        MeridianFlipPenalty,
        MosaicBalance,
        CloudUrgencyCriterion,
        SeeingUrgency,
        TransparencyUrgency,
        AltitudeCriterion,
        MoonMargin,
    )

    /**
     * Weighted sum of every registered criterion's [ScoringCriterion.score] for
     * [target].
     *
     * Each criterion's score is scaled by its weight from [ScoringContext.weightOf]
     * divided by 100 and summed. Zero-weight criteria are skipped; non-finite
     * scores and a non-finite sum count as 0.
     */
    fun totalScore(target: Target, context: ScoringContext): Double = criteria
        .fold(0.0) { sum, criterion ->
            val weight = context.weightOf(criterion)
            // With a zero weight, score is never called, so disabled criteria cost nothing.
            if (weight == 0) sum
            else {
                val score = criterion.score(target, context)
                // The weight acts as a percentage: weight 50 and score 0.8 add 0.4. NaN or
                // infinite scores add 0.
                sum + weight / 100.0 * (if (score.isFinite()) score else 0.0)
            }
        }
        .let { if (it.isFinite()) it else 0.0 }
}
