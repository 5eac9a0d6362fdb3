/*
 * Decodes a forecast reply into hourly entries, credit counts and a model time string. Every field
 * defaults to null, so a reply lacking any of these keys still deserializes.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AstrosphericResponse(
    @SerialName("HourlyForecast") val hourlyForecast: List<HourlyEntry>? = null,
    @SerialName("APICreditCostOfCall") val apiCreditCostOfCall: Int? = null,
    @SerialName("APICreditsRemaining") val apiCreditsRemaining: Int? = null,
    @SerialName("APICreditsRemainingToday") val apiCreditsRemainingToday: Int? = null,
    @SerialName("ModelTime") val modelTime: String? = null,
)
