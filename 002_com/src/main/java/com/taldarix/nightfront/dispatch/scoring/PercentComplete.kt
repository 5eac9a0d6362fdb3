/*
 * Scores a target by the context's filter completion score, passed through unchanged, so targets
 * nearer to finished rank higher in dispatch.
 */
package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/**
 * Prefers targets that are nearly finished, so projects get closed out.
 */
object PercentComplete : ScoringCriterion {
    override val identifier = KEY

    override val displayName = LABEL

    override val description = DESCRIPTION

    override val weight = WEIGHT

    /**
     * MosaicBalance averages this same value over a mosaic's panels, so the two criteria pull in
     * opposite directions.
     */
    override fun score(target: Target, context: ScoringContext): Double = context.filterScore(target)

    private const val KEY = "percent-complete"
    private const val LABEL = "Percent complete"
    private const val DESCRIPTION = "Prefers targets that are nearly finished, so projects get closed out."
    private const val WEIGHT = 50
}
