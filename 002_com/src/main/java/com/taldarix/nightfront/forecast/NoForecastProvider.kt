package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import java.time.LocalDate

/**
 * The "none" forecast source: it plans without weather and has no forecast to load, so any fetch
 * that reaches it fails fast.
 */
class NoForecastProvider : ForecastProvider {
    override suspend fun fetchSlots(location: Location): List<ForecastSlot> = unsupported()
    override suspend fun fetchSlotsOnDate(location: Location, date: LocalDate): List<ForecastSlot> = unsupported()

    /**
     * The Nothing return type lets one helper serve as the result of both fetch methods. Every
     * call throws, whatever the location or date.
     */
    private fun unsupported(): Nothing = throw IllegalStateException(
        "The \"none\" forecast source plans without weather and has no forecast to load.",
    )
}
