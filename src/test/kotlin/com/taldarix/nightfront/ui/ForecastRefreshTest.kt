/*
 * Checks that AnalysisState.applyForecast takes a second plain call from CachedForecastSource's
 * cache, and that refresh = true goes to the upstream provider again. A stub provider counts its
 * calls and stamps each slot with that count. user.home points at a fresh temporary folder for the
 * whole run.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.forecast.CachedForecastSource
import com.taldarix.nightfront.forecast.ForecastProvider
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.Location
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class ForecastRefreshTest {
    @Test
    fun `the forecast section's Refresh fetches past a fresh cached forecast`() = runBlocking {
        var calls = 0
        val upstream = object : ForecastProvider {
            // Each fetch returns one slot whose epochSec is 1000 plus the number of earlier calls,
            // so the first fetch gives 1000 and the second 1001.
            override suspend fun fetchSlots(location: Location) = listOf(ForecastSlot(1_000L + calls++, 10, 5, 5, 3))
            override suspend fun fetchSlotsOnDate(location: Location, date: java.time.LocalDate) = fetchSlots(location)
        }
        val home = System.getProperty("user.home")
        // The finally block puts the saved value back, even when an assertion fails.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            val state = AnalysisState(this)
            val cached = CachedForecastSource(upstream, "refresh-tag")
            state.applyForecast(cached)
            state.applyForecast(cached)
            // The second call was answered without reaching upstream.
            assertEquals(1, calls)
            state.applyForecast(cached, refresh = true)
            assertEquals(2, calls)
            // 1001 shows that the state now holds the refreshed slot, not the first fetch's 1000.
            assertEquals(1_001L, state.forecastHours.single().epochSec)
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
