package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One run of the hold backfill tool, recording which night rows it touched.
 */
@Serializable
@SerialName("hold-backfill")
data class StoredHoldBackfill(
    /** Instant the tool was run. */
    val atUtc: String,
    /** The night rows that got an observation from this run. */
    val nights: List<String> = emptyList(),
    val version: Int = 1,
) : OverheadStoreRecord
