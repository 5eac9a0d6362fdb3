package com.taldarix.nightfront.model

/**
 * Builds one [FilterPlan] per unit of [cycle].
 *
 * [exposureCounts], when supplied, aligns index-for-index with the cycle's units; a missing entry
 * falls back to one exposure.
 */
fun buildFilterPlans(cycle: ExposureCycle, exposureCounts: List<Int?>?): List<FilterPlan> =
    cycle.units.mapIndexed { index, unit ->
        FilterPlan(
            unit.filter,
            0,
            unit.subSeconds,
            unit.gain,
            unit.offset,
            exposureCounts?.getOrNull(index) ?: 1,
            readoutMode = unit.readoutMode,
        )
    }
