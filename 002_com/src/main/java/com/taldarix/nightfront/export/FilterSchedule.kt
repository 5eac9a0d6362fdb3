package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.ExposureCycle
import com.taldarix.nightfront.model.FilterPlan

/**
 * A target's planned image counts around an exposure cycle.
 *
 * [planned] holds the image count for each of [plans], by index; [sequence] is the cycle's filter
 * sequence at [startPhase].
 */
class FilterSchedule(
    val context: ExposureCycle,
    val plans: List<FilterPlan>,
    val startPhase: Long,
    val planned: IntArray
) {
    /**
     * Computed once at construction from startPhase, so reading it never calls sequenceAt again.
     */
    val sequence: List<Int> = context.sequenceAt(startPhase)
}
