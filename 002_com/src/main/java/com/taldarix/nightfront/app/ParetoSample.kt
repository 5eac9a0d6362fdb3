package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/** One Pareto sample: the allocations plus its utilization and quality scores. */
@Serializable
data class ParetoSample(
    val label: String,
    val utilization: Double,
    val quality: Double,
    val allocations: List<NightAllocation>,
)
