package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/**
 * A pluggable scoring criterion that contributes a score value for a target
 * during dispatch scheduling. Each criterion has a stable [identifier],
 * a human-readable [displayName], a [description] of what it scores,
 * a default [weight] and a [score] method.
 */
sealed interface ScoringCriterion {

    /** Stable identifier, used as the key for weight overrides in the scoring config. */
    val identifier: String

    /** Human-readable name. */
    val displayName: String

    /** Human-readable description explaining what this criterion scores. */
    val description: String

    /**
     * Default weight for this criterion.
     *
     * Every concrete criterion must declare a default weight. Negative values
     * penalize higher scores; positive values favor them.
     */
    val weight: Int

    /**
     * Compute this criterion's score for [target] in the current dispatch state.
     *
     * @return the score, where higher means "better dispatch choice".
     */
    fun score(target: Target, context: ScoringContext): Double
}
