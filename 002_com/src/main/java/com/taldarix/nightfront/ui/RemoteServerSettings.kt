/*
 * Holds this machine's remote-server bind address, port, token and serve-at-launch flag as Compose
 * state. They are read once, on first access, from the saved entry keyed by defaultPort(), which
 * is HostName.hostName. Each update method changes one field and then persists all four together.
 * getOrCreateKey makes a token only when none exists, while regenerateKey always replaces it.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.remote.addresses.HostName
import com.taldarix.nightfront.remote.addresses.KeyGenerator

/**
 * The address (and its token) at which this machine serves remote ops.
 */
object RemoteServerSettings {

    /** Port used when none has been set. */
    const val DEFAULT_PORT: Int = 51820

    var address by mutableStateOf<String?>(null)
        private set
    var port by mutableStateOf<Int?>(null)
        private set
    var key by mutableStateOf<String?>(null)
        private set
    var enabled by mutableStateOf(false)
        private set

    init {
        val default = defaultPort()
        // If this host has no saved entry, every field stays null and enabled stays false.
        val settings = AppPreferencesStore.load().remoteServerByHost[default]
        address = settings?.bindAddress
        port = settings?.port
        key = settings?.token
        enabled = settings?.serveAtLaunch ?: false
    }

    // Identifies this machine's entry in the saved server settings.
    fun defaultPort(): String = HostName.hostName

    /**
     * Falls back to DEFAULT_PORT when port is null, so an unset port gives 51820.
     */
    fun effectivePort(): Int = port ?: DEFAULT_PORT

    fun updateAddress(value: String?) {
        // Null, empty or blank input is stored as null.
        address = if (value.isNullOrBlank()) null else value
        persist()
    }

    fun updatePort(value: Int?) {
        port = value
        persist()
    }

    fun updateEnabled(value: Boolean) {
        enabled = value
        persist()
    }

    fun getOrCreateKey(): String =
        key ?: KeyGenerator.generate().also { generated ->
            key = generated
            persist()
        }

    fun regenerateKey(): String =
        KeyGenerator.generate().also { generated ->
            key = generated
            persist()
        }

    /**
     * All fields are written together, so a single-field update also rewrites the current values
     * of the others.
     */
    private fun persist() {
        AppPreferencesStore.setRemoteServer(
            address = address,
            port = port,
            token = key,
            serveAtLaunch = enabled,
            defaultPort = defaultPort(),
        )
    }
}
