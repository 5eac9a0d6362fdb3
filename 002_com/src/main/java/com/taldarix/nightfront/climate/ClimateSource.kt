package com.taldarix.nightfront.climate

import com.taldarix.nightfront.model.Location

/** A source of a site's historical climate (monthly clear-sky fractions). */
interface ClimateSource {
    suspend fun fetchProfile(location: Location): SiteClimateProfile
}
