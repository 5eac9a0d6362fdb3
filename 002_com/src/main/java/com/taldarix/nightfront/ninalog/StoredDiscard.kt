/*
 * Holds a serialized discard marker with an id, a record time and a cutoff string, and exposes the
 * cutoff parsed as an Instant.
 */
package com.taldarix.nightfront.ninalog

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serialized "discard before" marker; `beforeUtc` is an ISO-8601 instant.
@Serializable
@SerialName("discard-before")
data class StoredDiscard(
    private val id: String,
    val atUtc: String,
    private val beforeUtc: String,
) : OverheadStoreRecord {
    /**
     * Parsed again on every read; text that Instant.parse rejects gives null instead of throwing.
     */
    val beforeInstant: Instant?
        get() = runCatching { Instant.parse(beforeUtc) }.getOrNull()
}
