package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Parsed form of the collected-data ledger: its root fields plus the list of entries.
 */
@Serializable
public data class CollectedLedger(
    public val version: Int = 1,
    public val generatedAtUtc: String = "",
    public val configIdentity: String? = null,
    public val entries: List<CollectedEntry> = emptyList(),
    public val nightInProgress: String? = null,
)
