package com.taldarix.nightfront.model

import com.taldarix.nightfront.forecast.LiveWeatherOverride

/**
 * Weather state that carries no forecast, only an optional live weather reading.
 */
data class Weatherless(
    val liveReading: LiveWeatherOverride? = null,
)
