package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/**
 * The ordering shown on the Targets page, expressed as dispatch points: the higher a target sits
 * in that order, the higher it scores.
 *
 * A target is looked up by its mosaic id when it has one, else by its name, so the panels of a
 * mosaic share one position.
 */
object ProjectPriority : ScoringCriterion {
    override val identifier = KEY
    override val displayName = LABEL
    override val description = DESCRIPTION
    override val weight = WEIGHT

    override fun score(target: Target, context: ScoringContext): Double {
        val count = context.indexByName.size
        // An empty priority order scores every target 0.
        if (count == 0) return 0.0
        val key = target.mosaicId ?: target.displayName
        // A target missing from the order scores 0, below every listed target.
        val index = context.indexByName[key] ?: return 0.0
        // The top entry scores 1.0. With 4 entries, index 3 scores 0.25, so a listed target never
        // reaches 0.
        return 1.0 - index.toDouble() / count
    }

    private const val KEY = "project-priority"
    private const val LABEL = "Priority order"
    private const val DESCRIPTION = "Prefers targets higher in the priority order set by dragging on the Targets page."
    private const val WEIGHT = 50
}
