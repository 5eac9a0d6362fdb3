/*
 * Serves forecasts from ForecastCache, keyed by latitude, longitude and cacheKey, in front of a
 * delegate ForecastProvider. Both provider methods go through loadCached. It returns stored slots
 * while they are fresh and non-empty. Otherwise it falls through to fetchAndStore, which calls the
 * delegate and writes any non-empty result back, stamped with the injected clock.
 * fetchForecastWithRefresh can skip the lookup entirely.
 */
package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import java.time.Instant
import java.time.LocalDate

/**
 * Wraps another [ForecastProvider] with a location-keyed forecast cache.
 */
public class CachedForecastSource(
    private val source: ForecastProvider,
    private val cacheKey: String,
    private val maxAgeSeconds: Long = 6 * 60 * 60,
    private val credits: Int? = null,
    private val clock: () -> Long = { Instant.now().epochSecond },
) : ForecastProvider {

    // ------------------------------------------------------------------
    // ForecastProvider
    // ------------------------------------------------------------------

    override suspend fun fetchSlots(location: Location): List<ForecastSlot> =
        loadCached(location) { source.fetchSlots(location) }

    override suspend fun fetchSlotsOnDate(
        location: Location,
        date: LocalDate,
    ): List<ForecastSlot> = loadCached(location) { source.fetchSlotsOnDate(location, date) }

    // ------------------------------------------------------------------
    // Optional-refresh helper
    // ------------------------------------------------------------------

    public suspend fun fetchForecastWithRefresh(
        location: Location,
        refresh: Boolean,
    ): List<ForecastSlot> {
        if (!refresh) return fetchSlots(location)
        // A forced refresh ignores any stored entry but still overwrites it when the delegate
        // returns slots.
        return fetchAndStore(location, "forced refresh") { source.fetchSlots(location) }
    }

    // ------------------------------------------------------------------
    // Internal cache logic
    // ------------------------------------------------------------------

    private suspend fun loadCached(
        location: Location,
        fetch: suspend () -> List<ForecastSlot>,
    ): List<ForecastSlot> {
        val cached = ForecastCache.findForecast(location.latitude, location.longitude, cacheKey)
        if (cached != null) {
            // A negative age, where the stamp is ahead of the clock, fails the range check and
            // counts as stale.
            val age = clock() - cached.fetchedAtEpochSec
            // With the default 21600 s (6 h), an entry 25200 s old is refetched; an entry holding
            // no slots is also refetched.
            if (age in 0..maxAgeSeconds && cached.slots.isNotEmpty()) {
                println("[ForecastCache] hit (age ${formatAge(age)})")
                return cached.slots
            }
        }
        // The reason only feeds the log line.
        return fetchAndStore(location, if (cached == null) "no entry" else "stale", fetch)
    }

    private suspend fun fetchAndStore(
        location: Location,
        reason: String,
        fetch: suspend () -> List<ForecastSlot>,
    ): List<ForecastSlot> {
        // Credits appear only in this message; for example, 3 gives " (3 credits)".
        println("[ForecastCache] miss: $reason -> fetching${credits?.let { " ($it credits)" } ?: ""}")
        val slots = fetch()
        // Empty results are not stored, so the next call asks the delegate again.
        if (slots.isNotEmpty()) {
            // The clock is read after the fetch, so age counts from when the data arrived.
            ForecastCache.storeForecast(
                CachedForecast(location.latitude, location.longitude, slots, clock(), cacheKey),
            )
        }
        return slots
    }

    private fun formatAge(sec: Long): String {
        // For example, 5400 s gives "1.5h".
        val hours = sec / 3600.0
        return "%.1fh".format(hours)
    }

    companion object
}
