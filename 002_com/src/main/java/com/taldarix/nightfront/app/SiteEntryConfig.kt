package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.HorizonProfile
import kotlinx.serialization.Serializable

/**
 * An observing site entry: its location, horizon and minimum altitude, the site it
 * is linked to, and the forecast provider chosen for it. Every field is optional.
 */
@Serializable
data class SiteEntryConfig(
    val id: String? = null,
    val name: String? = null,
    val location: LocationConfig? = null,
    val horizon: HorizonProfile? = null,
    val minAltitudeDeg: Double? = null,
    val linkedSiteId: String? = null,
    val linkedSiteName: String? = null,
    val forecastProviderId: String? = null,
)
