package com.taldarix.nightfront.ninalog

/** The site coordinates a plan carries, with its optional site id and source. */
data class PlanSiteStamp(
    val latitude: Double,
    val longitude: Double,
    val siteId: String?,
    val source: String?,
)
