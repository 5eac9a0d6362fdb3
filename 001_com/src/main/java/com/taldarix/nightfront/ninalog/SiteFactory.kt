package com.taldarix.nightfront.ninalog

import java.net.InetAddress

// Single construction point for the observing site description.
object SiteFactory {
    fun create(
        latitude: Double,
        longitude: Double,
        name: String,
        host: String? = currentHostName(),
    ): ScrubHints {
        // A null or blank host yields an empty set, never a blank entry.
        val hostNames = setOfNotNull(host?.takeIf(String::isNotBlank))
        return ScrubHints(
            hostNames,
            listOf(latitude, longitude),
            setOfNotNull(name.trim().takeIf(String::isNotEmpty)),
        )
    }

    // Host name from the environment, falling back to the local address; null on failure.
    fun currentHostName(): String? = runCatching {
        // COMPUTERNAME is checked before HOSTNAME; any exception from the lookup ends as null.
        System.getenv("COMPUTERNAME")
            ?: System.getenv("HOSTNAME")
            ?: InetAddress.getLocalHost().hostName
    }.getOrNull()
}
