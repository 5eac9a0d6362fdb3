package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * The nova.astrometry.net API key.
 */
@Serializable
data class AstrometryNetPreferences(
    val apiKey: String,
) {
    /** Keeps the key out of any printed output. */
    override fun toString(): String = "AstrometryNetPreferences(apiKey=<redacted>)"
}
