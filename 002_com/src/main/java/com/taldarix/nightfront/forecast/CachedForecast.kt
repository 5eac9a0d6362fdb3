/*
 * Serializable forecast snapshot for one coordinate, stamped with fetch epoch seconds and a tag.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.Serializable

@Serializable
data class CachedForecast(
    val latitude: Double,
    val longitude: Double,
    val slots: List<ForecastSlot>,
    val fetchedAtEpochSec: Long,
    val cacheTag: String,
)
