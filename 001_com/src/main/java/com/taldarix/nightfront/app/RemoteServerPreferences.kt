package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Persisted remote-API server settings: the bind address, port and bearer
 * token, plus a `serveAtLaunch` flag. Every field has a `null`/`false`
 * default so a never-written preference decodes to "no server configured".
 */
@Serializable
data class RemoteServerPreferences(
    val bindAddress: String? = null,
    val port: Int? = null,
    val token: String? = null,
    val serveAtLaunch: Boolean = false,
) {
    /** True when no field carries an operator-set value. */
    val isEmpty: Boolean
        get() = bindAddress == null && port == null && token == null && !serveAtLaunch
}
