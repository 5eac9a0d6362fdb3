package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.AltitudeSite

/** The site entries for export: every saved site, or a single entry built from the current
 * site fields when there are none. */
internal fun AnalysisState.toNinaEntries(): List<AltitudeSite> =
    session.sites.orEmpty().let { sites -> if (sites.isNotEmpty()) sites.map { AltitudeSite(it.id, it.name.orEmpty(), it.location?.latitude ?: siteLatitude, it.location?.longitude ?: siteLongitude) }
    else listOf(AltitudeSite(null, siteName.trim(), siteLatitude, siteLongitude)) }

/** The minimum altitude resolved for the azimuth, and whether the resolved horizon profile
 * holds that altitude, so it cannot be set by hand. */
internal fun AnalysisState.horizonAltitude(azimuthDeg: String?): Pair<Double, Boolean> {
    // A missing profile, or one with fewer than two points, does not hold the altitude.
    val (minAltitude, profile) = horizonFor(azimuthDeg)
    return minAltitude.toDouble() to (profile?.hasAtLeastTwoPoints() ?: false)
}
