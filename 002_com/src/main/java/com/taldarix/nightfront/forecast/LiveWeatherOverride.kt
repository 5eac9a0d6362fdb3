package com.taldarix.nightfront.forecast

import kotlinx.serialization.Serializable

/**
 * Live observed-conditions snapshot taken at [asOfEpochSec]. Every reading except the timestamp is
 * optional; a field the source did not report stays null.
 */
@Serializable
data class LiveWeatherOverride(
    val cloudCoverPct: Int? = null,
    val asOfEpochSec: Long,
    val seeingFwhmArcsec: Double? = null,
    val windSpeedKmh: Int? = null,
    val windGustKmh: Int? = null,
    val windDirectionDeg: Int? = null,
    val humidityPct: Int? = null,
    val temperatureC: Double? = null,
    val dewPointC: Double? = null,
    val pressureHpa: Double? = null,
    val skyQualityMpsas: Double? = null,
    val skyTemperatureC: Double? = null,
    val rainRateMmHr: Double? = null,
    val isSafe: Boolean? = null,
)
