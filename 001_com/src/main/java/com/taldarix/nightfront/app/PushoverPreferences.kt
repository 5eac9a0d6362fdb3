/*
 * Stores a serializable pair of Pushover credentials that stays hidden when printed.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class PushoverPreferences(
    val appToken: String,
    val userKey: String,
) {
    /**
     * Replaces the generated toString so logs show neither credential.
     */
    override fun toString() = "PushoverPreferences(appToken=<redacted>, userKey=<redacted>)"
}
