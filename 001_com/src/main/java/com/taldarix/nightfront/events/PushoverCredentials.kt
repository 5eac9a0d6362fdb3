/*
 * Holds a Pushover app token and user key; toString hides both.
 */
package com.taldarix.nightfront.events

data class PushoverCredentials(val appToken: String, val userKey: String) {
    override fun toString(): String =
        "PushoverCredentials(appToken=<redacted>, userKey=<redacted>)"
}
