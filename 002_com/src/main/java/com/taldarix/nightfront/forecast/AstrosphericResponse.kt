package com.taldarix.nightfront.forecast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so callers must handle a missing HourlyForecast or missing credit
 * counts.
 */
@Serializable
data class AstrosphericResponse(
    @SerialName("HourlyForecast") val HourlyForecast: List<HourlyEntry>? = null,
    @SerialName("APICreditCostOfCall") val APICreditCostOfCall: Int? = null,
    @SerialName("APICreditsRemaining") val APICreditsRemaining: Int? = null,
    @SerialName("APICreditsRemainingToday") val APICreditsRemainingToday: Int? = null,
    @SerialName("ModelTime") val ModelTime: String? = null,
)
