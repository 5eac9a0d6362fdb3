package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteEntryConfig

/**
 * Equal [loadedFields] (disk at load) and [diskFields] (disk right before the write)
 * means the disk never diverged from what this tab loaded, so [config] is written
 * as is. Otherwise every field whose [diskFields] value differs from [loadedFields]
 * is layered onto the config, and fields that still match are left untouched.
 */
object SiteEntryMerger {

    fun merge(
        config: SiteEntryConfig,
        loadedFields: SiteFields,
        diskFields: SiteFields,
        appLocation: LocationConfig,
        dbHadSites: Boolean,
    ): SiteEntryConfig {
        // Identical snapshots mean nothing changed on disk, so the caller's own config instance
        // comes back.
        if (loadedFields == diskFields) return config
        var merged = config

        // Any of these six differences rebuilds the location. A change only to horizon or altitude
        // leaves the location unchanged.
        val locationChanged = loadedFields.siteName != diskFields.siteName ||
            loadedFields.latitude != diskFields.latitude ||
            loadedFields.longitude != diskFields.longitude ||
            loadedFields.elevation != diskFields.elevation ||
            loadedFields.timezoneId != diskFields.timezoneId ||
            loadedFields.climate != diskFields.climate
        if (locationChanged) {
            // An entry without its own location starts from the app location.
            var location = merged.location ?: appLocation
            if (loadedFields.siteName != diskFields.siteName) location = location.copy(siteName = diskFields.siteName)
            // Latitude and longitude are taken from disk as a pair, even if only one differs, so a
            // coordinate is never half-updated.
            if (loadedFields.latitude != diskFields.latitude || loadedFields.longitude != diskFields.longitude) {
                location = location.copy(latitude = diskFields.latitude, longitude = diskFields.longitude)
            }
            if (loadedFields.elevation != diskFields.elevation) {
                location = location.copy(elevationMeters = diskFields.elevation)
            }
            if (loadedFields.timezoneId != diskFields.timezoneId) {
                // Whitespace-only timezone ids are trimmed to empty and stored as null.
                location = location.copy(timezoneId = diskFields.timezoneId.trim().ifBlank { null })
            }
            if (loadedFields.climate != diskFields.climate) {
                location = location.copy(climateProfile = diskFields.climate)
            }
            merged = merged.copy(location = location)
            // The site name goes into both the location and the entry. The location keeps a blank
            // name as is, but the entry stores a blank name as null.
            if (loadedFields.siteName != diskFields.siteName) {
                merged = merged.copy(name = diskFields.siteName.ifBlank { null })
            }
        }

        if (loadedFields.horizon != diskFields.horizon) merged = merged.copy(horizon = diskFields.horizon)
        if (loadedFields.minAltitudeDeg != diskFields.minAltitudeDeg) {
            merged = merged.copy(minAltitudeDeg = diskFields.minAltitudeDeg.toDouble())
        }
        // The id and name move together. Only an empty name becomes null here; a blank name stays
        // unchanged.
        if (loadedFields.linkedSiteId != diskFields.linkedSiteId || loadedFields.linkedSiteName != diskFields.linkedSiteName) {
            merged = merged.copy(
                linkedSiteId = diskFields.linkedSiteId,
                linkedSiteName = diskFields.linkedSiteName.ifEmpty { null },
            )
        }
        if (loadedFields.forecastSource != diskFields.forecastSource) {
            // With sites on disk, only an entry that already has its own provider
            // takes the new pick; otherwise the pick is written directly.
            merged = merged.copy(
                forecastProviderId = when {
                    !dbHadSites -> diskFields.forecastSource
                    merged.forecastProviderId != null -> diskFields.forecastSource
                    else -> null
                },
            )
        }
        // If the layered fields already equalled the config's own values, the original instance is
        // returned rather than an equal copy.
        return if (merged == config) config else merged
    }
}
