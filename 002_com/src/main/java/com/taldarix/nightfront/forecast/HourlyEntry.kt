/*
 * Holds one hourly forecast row decoded by kotlinx.serialization, mapping the JSON's capitalized
 * keys onto Kotlin properties.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a key missing from the input decodes as null instead of
 * failing.
 */
@Serializable
data class HourlyEntry(
    @SerialName("UTCForecastHour") val utcForecastHour: String? = null,
    @SerialName("HourOffset") val hourOffset: Int? = null,
    @SerialName("Cloud") val cloud: AstroValue? = null,
    @SerialName("Transparency") val transparency: AstroValue? = null,
    @SerialName("Seeing") val seeing: AstroValue? = null,
    @SerialName("Wind") val wind: AstroValue? = null,
)
