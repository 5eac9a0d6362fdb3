/*
 * Reports how many hours old the cached forecast is for the state's site and the given cache key,
 * or null when the cache holds none.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.forecast.ForecastCache
import com.taldarix.nightfront.ui.AnalysisState
import java.time.Instant

private class ForecastAgeSuspend(
    private val state: AnalysisState,
    private val cacheKey: String,
) {
    @Suppress("ReturnCount")
    suspend fun runSuspend(): Double? {
        run {
            val forecast = ForecastCache.findForecast(state.siteLatitude, state.siteLongitude, cacheKey) ?: return null

            val nowSec = Instant.now().epochSecond

            // Dividing the whole-second gap by 3600.0 gives fractional hours, e.g. 5400 seconds
            // yields 1.5.
            return (nowSec - forecast.fetchedAtEpochSec) / SECONDS_PER_HOUR
        }
    }

    companion object {
        private const val SECONDS_PER_HOUR = 3600.0
    }
}
