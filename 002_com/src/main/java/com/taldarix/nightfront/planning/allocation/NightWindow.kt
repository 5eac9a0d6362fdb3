package com.taldarix.nightfront.planning.allocation

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import java.time.LocalDate

/**
 * Feasibility and raw capacity of a single target on a single night, used by [NightAllocator].
 *
 * @property night               the observing night
 * @property target              the target that could be observed
 * @property feasible            whether the target can be scheduled on this night
 * @property feasibleFilters     filters that may be used for the target on this night
 * @property bestAirmassScore    airmass score carried into each allocation for this night
 * @property feasibleSec         capacity in seconds before cloud scaling
 */
data class NightWindow(
    val night: LocalDate,
    val target: Target,
    val feasible: Boolean,
    val feasibleFilters: Set<FilterPlan>,
    val bestAirmassScore: Double,
    val feasibleSec: Double
)
