/*
 * Pairs a numeric reading with a colour string; either JSON key may be missing and then decodes to
 * null.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AstroValue(
    @SerialName("ActualValue") val actualValue: Double? = null,
    @SerialName("ValueColor") val valueColor: String? = null,
)
