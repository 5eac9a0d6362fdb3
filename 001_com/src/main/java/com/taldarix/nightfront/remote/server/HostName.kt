package com.taldarix.nightfront.remote.server

import java.net.InetAddress

/**
 * The normalized host name of the machine this server runs on: trimmed and lowercased.
 */
object HostName {
    fun normalize(name: String): String = name.trim().lowercase()

    /**
     * Resolves the host name from [hostNameProvider]. If that throws or gives a null or
     * blank name, it falls back, in order, to the `COMPUTERNAME` then `HOSTNAME`
     * environment variables, and finally to `unknown-host`.
     */
    fun resolveHostName(
        hostNameProvider: () -> String? = ::localHostName,
        envLookup: (String) -> String? = System::getenv,
    ): String {
        // Any exception from the provider is swallowed, and a blank name counts as none.
        val fromProvider = runCatching { hostNameProvider() }.getOrNull()?.takeIf { it.isNotBlank() }
        if (fromProvider != null) {
            return normalize(fromProvider)
        }

        // COMPUTERNAME wins over HOSTNAME. The final fallback is returned as is, being already
        // lowercase.
        val fromEnv =
            envLookup("COMPUTERNAME")?.takeIf { it.isNotBlank() }
                ?: envLookup("HOSTNAME")?.takeIf { it.isNotBlank() }
                ?: return "unknown-host"

        return normalize(fromEnv)
    }

    /**
     * Resolved on first use under lazy's default synchronized mode. Later changes to the host name
     * or environment are not seen.
     */
    private val hostNameLazy = lazy { resolveHostName() }

    /** The normalized host name of this machine, resolved once. */
    fun hostName(): String = hostNameLazy.value

    private fun localHostName(): String? = InetAddress.getLocalHost().hostName
}
