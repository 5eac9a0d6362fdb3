package com.taldarix.nightfront.ninalog

/**
 * One site's filters, grouped, with [listed] telling whether the site is listed.
 */
data class AltitudeSiteGroup(val site: AltitudeSite, val listed: Boolean, val filters: List<AltitudeFilter>)
