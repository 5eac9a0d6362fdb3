/*
 * Request body serialized under capitalised JSON keys; key and coordinates are required, while
 * Variables may be left null.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AstrosphericRequest(
    @SerialName("APIKey") val APIKey: String,
    @SerialName("Latitude") val Latitude: Double,
    @SerialName("Longitude") val Longitude: Double,
    @SerialName("Variables") val Variables: List<String>? = null,
)
