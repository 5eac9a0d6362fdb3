package com.taldarix.nightfront.app

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// default values are never written out
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RemoteServerPreferences(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val bindAddress: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val port: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val token: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val serveAtLaunch: Boolean = false,
) {
    /** True when every setting is still at its default. */
    fun isEmpty() = bindAddress == null && port == null && token == null && !serveAtLaunch
}
