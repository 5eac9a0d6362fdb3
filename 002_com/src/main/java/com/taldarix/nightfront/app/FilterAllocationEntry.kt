package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Time in seconds ([allocatedSec]) allocated to the filter at [filterIndex].
 */
@Serializable
data class FilterAllocationEntry(
    val filterIndex: Int,
    val allocatedSec: Double,
)
