package com.taldarix.nightfront.model.seasonal

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import java.time.LocalDate

/**
 * One target's allocated time on one night.
 *
 * @property allocatedSec total seconds allocated on [night]
 * @property qualityScore the score that produced the allocation
 * @property perFilterAllocatedSec seconds allocated per filter
 */
data class SeasonalAllocation(
    val night: LocalDate,
    val target: Target,
    val allocatedSec: Double,
    val qualityScore: Double,
    val perFilterAllocatedSec: Map<FilterPlan, Double>,
)
