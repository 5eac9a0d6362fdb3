package com.taldarix.nightfront.climate

import com.taldarix.nightfront.model.Location

/** Fetches climate statistics for a single location. */
interface ClimateProfileFetcher {
    /**
     * ClimateCache keys a saved profile by the profile's own latitude and longitude.
     */
    suspend fun fetchProfile(location: Location): SiteClimateProfile
}
