package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.SiteClimateProfileConfig
import com.taldarix.nightfront.model.HorizonProfile

/** A site's fields, carried together. */
data class SiteFields(
    val siteName: String,
    val latitude: Double,
    val longitude: Double,
    val elevation: Double,
    val timezoneId: String,
    val climate: SiteClimateProfileConfig?,
    val horizon: HorizonProfile?,
    val minAltitudeDeg: Float,
    val linkedSiteId: String?,
    val linkedSiteName: String,
    val forecastSource: String?,
)
