/*
 * Holds one target's result for one night; as a data class, equality and hashing compare all six
 * fields.
 */
package com.taldarix.nightfront.collections

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.Target
import java.time.LocalDate

data class NightWindow(
    val night: LocalDate,
    val target: Target,
    val feasible: Boolean,
    val feasibleFilters: Set<FilterPlan>,
    val bestAirmassScore: Double,
    val feasibleSec: Double,
)
