package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * A target's seasonal time allocation as of [night], split per filter.
 *
 * @property allocatedSec total photo time allocated, in seconds
 * @property qualityScore cumulative quality score of the allocation
 */
@Serializable
data class SeasonalAllocationSnapshot(
    val night: String,
    val targetIndex: Int,
    val allocatedSec: Double,
    val qualityScore: Double,
    val perFilter: List<FilterAllocationEntry>,
)
