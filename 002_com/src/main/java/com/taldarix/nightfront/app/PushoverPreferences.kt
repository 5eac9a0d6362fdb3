package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Serialization still writes both credentials in plain form; only toString hides them.
 */
@Serializable
data class PushoverPreferences(
    /** The application API token. */
    val appToken: String,
    /** The user/group key. */
    val userKey: String,
) {
    // redact the credentials so they never show up in the string form
    override fun toString() = "PushoverPreferences(appToken=<redacted>, userKey=<redacted>)"
}
