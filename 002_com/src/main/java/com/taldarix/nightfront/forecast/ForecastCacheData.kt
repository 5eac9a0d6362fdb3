/*
 * Serializable string-keyed map of cached forecasts, empty by default when no entries are encoded.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.Serializable

@Serializable
data class ForecastCacheData(
    val entries: Map<String, CachedForecast> = emptyMap(),
)
