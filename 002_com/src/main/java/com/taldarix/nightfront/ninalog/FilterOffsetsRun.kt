package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One filter-offset run: the filter it was run for and when.
 */
@Serializable
data class FilterOffsetsRun(
    @SerialName("Filter") val filter: String? = null,
    @SerialName("TimestampUtc") val timestampUtc: String? = null,
)
