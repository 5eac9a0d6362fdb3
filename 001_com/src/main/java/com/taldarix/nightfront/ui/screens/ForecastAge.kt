package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.forecast.CachedForecast
import com.taldarix.nightfront.forecast.ForecastCache
import com.taldarix.nightfront.mosaic.ConfigTargets
import java.time.Instant

/**
 * Age in hours of the cached forecast for the configured location and [key],
 * or `null` when no forecast is cached.
 */
internal suspend fun forecastAgeHours(configTargets: ConfigTargets, key: String): Double? {
    val forecast: CachedForecast =
        ForecastCache.findForecast(
            configTargets.location.latitude,
            configTargets.location.longitude,
            key,
        ) ?: return null
    // The whole-second difference divided by 3600.0 keeps fractions: 5400 s gives 1.5. A fetch
    // time later than now yields a negative age.
    return (Instant.now().epochSecond - forecast.fetchedAtEpochSec) / 3600.0
}
