package com.taldarix.nightfront.baseline

import com.taldarix.nightfront.forecast.ForecastService
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.forecast.ForecastSource
import com.taldarix.nightfront.model.Location
import java.time.LocalDate

/**
 * A [ForecastSource] that delegates to a default [ForecastService]. When no date is given, it asks for the
 * injected [nightDate], so repeated calls for the same location ask for the same slots.
 */
class NightlyForecastSource(private val nightDate: LocalDate) : ForecastSource {
    /**
     * Both overloads share this one service instance.
     */
    private val service = ForecastService()

    /**
     * An explicit date is passed straight through and ignores nightDate.
     */
    override suspend fun fetchSlots(location: Location, date: LocalDate): List<ForecastSlot> =
        service.fetchSlots(location, date)

    /** Uses the injected night date. */
    override suspend fun fetchSlots(location: Location): List<ForecastSlot> =
        service.fetchSlots(location, nightDate)
}
