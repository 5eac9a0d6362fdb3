package com.taldarix.nightfront.remote.addresses

import java.net.Inet4Address
import java.net.NetworkInterface

/** Enumerates this machine's IPv4 addresses. */
internal object LocalAddresses {
    /** Addresses of interfaces that are up, loopback excluded, IPv4 only; empty on failure. */
    fun listAddresses(): List<String> = runCatching {
        // Any exception while enumerating discards everything gathered so far and yields an empty
        // list, never a partial one. Loopback interfaces and non-IPv4 addresses are dropped.
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .map { it.hostAddress }
            .toList()
    }.getOrElse { emptyList() }

    /** The wildcard address first, then the distinct addresses in sorted order. */
    fun withAnyAddress(addresses: List<String>): List<String> =
        listOf("0.0.0.0") + addresses.distinct().sorted()

    /** The one distinct address, or null when there are none or several. */
    fun singleAddress(addresses: List<String>): String? =
        addresses.distinct().singleOrNull()
}
