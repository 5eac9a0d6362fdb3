package com.taldarix.nightfront.ui.sky

/**
 * Skia's version, read through an installable provider. Null means no
 * provider is set or the provider threw; a failure is swallowed rather
 * than propagated.
 */
object SkiaVersionSource {
    /**
     * Volatile, so a provider set on one thread is seen by readers on others.
     */
    @Volatile
    private var versionProvider: (() -> String?)? = null

    fun setVersionProvider(provider: (() -> String?)?) {
        versionProvider = provider
    }

    /**
     * A provider that returns null and one that throws both read as null.
     */
    fun readVersion(): String? =
        versionProvider?.let { runCatching { it() }.getOrNull() }

    /**
     * A version counts only when present, not "UNKNOWN", and not starting
     * with "SOFTWARE".
     */
    fun isUsableVersion(value: String?): Boolean =
        value != null && value != "UNKNOWN" &&
            !value.startsWith("SOFTWARE")
}
