package com.taldarix.nightfront.replication

import com.taldarix.nightfront.forecast.ForecastProvider
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.forecast.SyntheticForecastSource
import com.taldarix.nightfront.model.Location
import java.time.LocalDate

/**
 * A [ForecastProvider] backed by [SyntheticForecastSource] whose [fetchSlots] always serves
 * the fixed [nightDate].
 */
class NightForecastSource(private val nightDate: LocalDate) : ForecastProvider {

    /**
     * Every call is delegated to this single synthetic instance.
     */
    private val source = SyntheticForecastSource()

    /**
     * An explicit date is passed through unchanged; only the date-less fetchSlots is pinned to
     * nightDate.
     */
    override suspend fun fetchSlotsOnDate(location: Location, date: LocalDate): List<ForecastSlot> =
        source.fetchSlotsOnDate(location, date)

    // Pins the forecast to the night given at construction.
    override suspend fun fetchSlots(location: Location): List<ForecastSlot> =
        source.fetchSlotsOnDate(location, nightDate)
}
