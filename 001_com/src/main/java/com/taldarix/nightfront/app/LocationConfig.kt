/*
 * Serializable site location: only latitude and longitude are required, and other fields fall back
 * to their defaults when absent.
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
    val climateProfile: SiteClimateProfileConfig? = null,
)
