package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import java.time.LocalDate

/**
 * Sky-forecast source abstraction. Implementations return [ForecastSlot]s for a location.
 */
interface ForecastProvider {
    /**
     * Fetches the forecast slots.
     *
     * @param location resolved location to fetch a forecast for.
     * @return the forecast slots.
     */
    suspend fun fetchSlots(location: Location): List<ForecastSlot>

    /**
     * Fetches the forecast slots for [location] on the given [date].
     */
    suspend fun fetchSlotsOnDate(location: Location, date: LocalDate): List<ForecastSlot>
}
