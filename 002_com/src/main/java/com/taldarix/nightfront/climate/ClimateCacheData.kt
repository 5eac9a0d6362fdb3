/*
 * Serializable holder mapping string keys to SiteClimateProfile entries, empty by default.
 */
package com.taldarix.nightfront.climate

import kotlinx.serialization.Serializable

@Serializable
data class ClimateCacheData(
    val entries: Map<String, SiteClimateProfile> = emptyMap(),
)
