package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Preferences for astrometry.net solving.
 */
@Serializable
data class AstrometryNetPreferences(
    val apiKey: String
) {
    // Keeps the API key out of string output.
    override fun toString(): String = "AstrometryNetPreferences(apiKey=<redacted>)"
}
