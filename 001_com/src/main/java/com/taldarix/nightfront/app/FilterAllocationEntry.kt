/*
 * Serializable record pairing a filter index with the number of seconds allocated to it.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class FilterAllocationEntry(
    val filterIndex: Int,
    val allocatedSec: Double,
)
