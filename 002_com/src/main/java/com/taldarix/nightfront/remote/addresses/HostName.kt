package com.taldarix.nightfront.remote.addresses

import java.net.InetAddress

/**
 * The host's name, and its normalized form.
 */
object HostName {
    /**
     * Normalizes a host name for a comparison: trimmed and lowercased, and nothing more.
     */
    fun normalize(hostName: String): String {
        // Kotlin's lowercase() is locale-independent, so a host name normalizes the same on every
        // system locale.
        return hostName.trim().lowercase()
    }

    /**
     * The host name the system reports; when that fails or is blank, the `COMPUTERNAME`, then the `HOSTNAME`
     * environment variable, and `unknown-host` when neither is set.
     */
    fun resolveHostName(
        runtime: () -> String? = { InetAddress.getLocalHost().hostName },
        environment: (String) -> String? = System::getenv,
    ): String {
        // Any throw from the lookup, or a blank result, falls through to the environment.
        val onSite = runCatching(runtime).getOrNull()?.takeIf { it.isNotBlank() }
        if (onSite != null) return normalize(onSite)

        // Blank values are skipped, so a blank COMPUTERNAME and HOSTNAME "Rig-01" yield "rig-01".
        val environmental = environment("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            ?: environment("HOSTNAME")?.takeIf { it.isNotBlank() }
        return normalize(environmental ?: "unknown-host")
    }

    /** Resolved once, on first use. */
    val hostName: String by lazy { resolveHostName() }
}
