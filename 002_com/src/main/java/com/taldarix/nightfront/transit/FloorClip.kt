/*
 * Immutable value holding a window's epoch-second bounds, observable fraction, filters and
 * optional meridian time.
 */
package com.taldarix.nightfront.transit

data class FloorClip(
    val startEpochSec: Long,
    val endEpochSec: Long,
    val belowFromEpochSec: Long?,
    val aboveFromEpochSec: Long?,
    val observableFraction: Double,
    val filters: TransitFilters = TransitFilters(),
    val meridianEpochSec: Long? = null
)
