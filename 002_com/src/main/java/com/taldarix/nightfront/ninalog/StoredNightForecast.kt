package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/** One night's verdict from its forecast, as stored. */
data class StoredNightForecast(
    val night: LocalDate,
    val basis: ForecastCoverage,
    val forecastCloudPct: Double?,
    val sources: List<String>,
    val lightSec: Double,
    val darknessSec: Double?,
    val weatherHold: Boolean?,
)
