/*
 * Serializable top-level wrapper whose properties field defaults to null when missing.
 */
package com.taldarix.nightfront.climate

import kotlinx.serialization.Serializable

@Serializable
data class NasaPowerHourlyResponse(
    val properties: NasaPowerHourlyProperties? = null,
)
