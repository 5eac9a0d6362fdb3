package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDateTime

/** One weather reading; any value may be missing. */
data class ConditionsSample(
    val at: LocalDateTime,
    val cloudCoverPct: Double?,
    val humidityPct: Double?,
    val dewPointC: Double?,
    val temperatureC: Double?,
    val skyTemperatureC: Double?,
    val windSpeedKmh: Double?,
    val windGustKmh: Double?,
    val windDirectionDeg: Double?,
    val rainRateMmHr: Double?,
    val pressureHpa: Double?,
    val skyQualityMpsas: Double?,
    val skyBrightnessLux: Double?,
    val seeingFwhmArcsec: Double?,
    val isSafe: Boolean?,
    val utc: Instant?,
)
