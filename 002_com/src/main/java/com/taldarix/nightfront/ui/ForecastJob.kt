/*
 * Runs one forecast fetch for the analysis location, picking a refreshing fetch or a plain slot
 * fetch, then hands the slots, an error message or the end of fetching back to AnalysisState, each
 * behind the same generation check.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.forecast.CachedForecastSource
import com.taldarix.nightfront.forecast.ForecastProvider
import com.taldarix.nightfront.forecast.ForecastSourceBinding
import kotlinx.coroutines.CoroutineScope

// Fetches the forecast slots; results, errors and the fetching flag are only applied while
// `generation` is still the current forecast request.
class ForecastJob(
    private val refresh: Boolean,
    private val provider: ForecastProvider,
    private val analysis: AnalysisState,
    private val generation: Int,
    private val binding: ForecastSourceBinding?,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            // The refresh path applies only to a CachedForecastSource; any other provider does a
            // plain fetch even when refresh is true.
            val slots = if (refresh && provider is CachedForecastSource) {
                provider.fetchForecastWithRefresh(analysis.location(), true)
            } else {
                provider.fetchSlots(analysis.location())
            }
            if (generation == analysis.forecastGeneration()) {
                analysis.setForecastSlots(slots)
                // Slots are always stored first, and they are applied to a source binding only
                // when one was given.
                binding?.let { analysis.applyForecast(it, slots) }
            }
        } catch (ex: Exception) {
            if (generation == analysis.forecastGeneration()) {
                // An exception with no message is reported as "Forecast failed".
                analysis.setForecastError(ex.message ?: "Forecast failed")
            }
        } finally {
            if (generation == analysis.forecastGeneration()) {
                analysis.setFetching(false)
            }
        }
    }
}
