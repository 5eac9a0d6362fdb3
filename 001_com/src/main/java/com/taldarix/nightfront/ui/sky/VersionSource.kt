package com.taldarix.nightfront.ui.sky

/**
 * Holds the function that reads the installed detection program's version.
 */
object VersionSource {

    /**
     * Volatile so a provider set on one thread is seen by readers on others.
     */
    @Volatile
    private var provider: (() -> String)? = null

    /**
     * Replaces any earlier provider; the last call wins.
     */
    fun setProvider(newProvider: () -> String) {
        provider = newProvider
    }

    /** The version the provider reports, or null when no provider is set or it fails. */
    fun readVersion(): String? =
        provider?.let { runCatching { it() }.getOrNull() }

    /** Whether a version reading looks real: present, not `UNKNOWN`, and no banner text. */
    fun isPlausible(version: String?): Boolean =
        version != null && version != "UNKNOWN" && !version.startsWith("SOFTWARE")
}
