/*
 * Serializable wind direction and speed; either is null when absent.
 */
package com.taldarix.nightfront.forecast

import kotlinx.serialization.Serializable

@Serializable
data class SevenTimerWind(
    val direction: String? = null,
    val speed: Int? = null
)
