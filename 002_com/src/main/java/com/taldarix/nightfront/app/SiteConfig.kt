package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, siteName, latitude or longitude; other fields may be omitted.
 */
@Serializable
data class SiteConfig(
    val id: String,
    val siteName: String,
    val latitude: Double,
    val longitude: Double,
    val elevationMeters: Double = 0.0,
    val timezoneId: String? = null,
    val apiKey: String? = null,
    val climateProfile: SiteClimateProfileConfig? = null,
) {
    /** [id] under the name the site library reads it by. */
    val siteId: String get() = id
}
