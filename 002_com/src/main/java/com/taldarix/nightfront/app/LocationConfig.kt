/*
 * Serializable site description: coordinates required; elevation, timezone, name and climate
 * profile default when absent.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class LocationConfig(
    val latitude: Double,
    val longitude: Double,
    val elevationMeters: Double = 0.0,
    val timezoneId: String? = null,
    val siteName: String = "",
    val climateProfile: SiteClimateProfileConfig? = null
)
