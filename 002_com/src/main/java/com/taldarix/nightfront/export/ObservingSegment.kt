package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.FilterPlan

/**
 * One part of an imaging period: either a run of [Segment.exposureCount] exposures
 * under a [FilterPlan], or an [Unscheduled] span.
 */
sealed class ObservingSegment {
    data class Segment(
        val plan: FilterPlan,
        val exposureCount: Int,
    ) : ObservingSegment()

    /**
     * An object rather than a class, since an unscheduled span carries no data and one instance
     * serves every use.
     */
    object Unscheduled : ObservingSegment()
}
