package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One filter-offsets run from a log: the filter it names and the timestamp of the line that opened it.
 */
@Serializable
data class FilterOffsetsRun(
    /** The filter the run names, or null if none is given. */
    @SerialName("Filter")
    val filter: String? = null,
    /** The log timestamp of the run's opening line. */
    @SerialName("TimestampUtc")
    val timestampUtc: String? = null,
)
