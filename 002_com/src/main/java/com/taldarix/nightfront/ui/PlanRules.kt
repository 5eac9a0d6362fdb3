package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.TargetCategory

/** Moon-planning checks on a target's category and flags. */
object PlanRules {

    /** True for an active target with [isTransit] and [inMosaic] set and [transitClosed] clear. */
    fun shouldPlan(strategy: TargetCategory, isTransit: Boolean, transitClosed: Boolean, inMosaic: Boolean): Boolean =
        isActiveWith(strategy, isTransit) && !transitClosed && inMosaic

    /** Whether [strategy] is [TargetCategory.ACTIVE]. */
    fun isActive(strategy: TargetCategory): Boolean = strategy == TargetCategory.ACTIVE

    fun negate(x: Boolean): Boolean = !x

    /**
     * shouldPlan passes isTransit as inMosaic here, so it needs isTransit and inMosaic both true.
     */
    fun isActiveWith(strategy: TargetCategory, inMosaic: Boolean): Boolean = strategy == TargetCategory.ACTIVE && inMosaic

}
