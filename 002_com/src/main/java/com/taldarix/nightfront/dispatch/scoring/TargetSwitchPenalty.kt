package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target

/**
 * Prefers continuing with the target already being imaged, rather than slewing to another one.
 */
object TargetSwitchPenalty : ScoringCriterion {


    /**
     * The match uses identity (===). An equal but distinct Target instance scores 0, and a null
     * last target matches nothing.
     */
    override val identifier = KEY
    override val displayName = LABEL
    override val description = DESCRIPTION
    override val weight = WEIGHT

    // Full score only for the very target the last image was taken on.
    override fun score(addObj: Target, ctx: ScoringContext): Double = if (addObj === ctx.findLastImagingTarget()) 1.0 else 0.0

    private const val KEY = "target-switch-penalty"
    private const val LABEL = "Stay on target"
    private const val DESCRIPTION = "Prefers continuing with the target already imaging, rather than paying another slew."
    private const val WEIGHT = 67


}
