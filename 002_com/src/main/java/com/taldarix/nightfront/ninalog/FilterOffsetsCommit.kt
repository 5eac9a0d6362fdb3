/*
 * Serializable record of one filter focus offset commit: a state string, a reference filter with
 * its offset, and nested per-filter entries.
 */
package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any of these capitalized keys still decodes.
 */
@Serializable
data class FilterOffsetsCommit(
    @SerialName("TimestampUtc") val timestampUtc: String? = null,
    @SerialName("State") val state: String? = null,
    @SerialName("ReferenceFilter") val referenceFilter: String? = null,
    @SerialName("ReferenceFocusOffset") val referenceFocusOffset: Int = 0,
    @SerialName("Entries") val entries: List<FilterOffsetsCommitEntry> = emptyList(),
)
