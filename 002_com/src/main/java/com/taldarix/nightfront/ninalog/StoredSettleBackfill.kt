package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Marker recording the [nights] a settle backfill covered, saved at [atUtc].
 */
@Serializable
@SerialName("settle-backfill")
data class StoredSettleBackfill(
    val atUtc: String,
    val nights: List<String> = emptyList(),
) : OverheadStoreRecord
