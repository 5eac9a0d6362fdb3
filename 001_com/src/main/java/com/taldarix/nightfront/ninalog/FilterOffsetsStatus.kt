package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One filter's accounting inside a [FilterOffsetsRun]: how many brackets were used ([bracketsUsed] of [bracketsInWindow]),
 * the resulting offset, the [status] and any [flags].
 */
@Serializable
data class FilterOffsetsStatus(
    @SerialName("Filter")
    val filter: String? = null,
    /** The filter the offset is measured against. */
    @SerialName("ReferenceFilter")
    val referenceFilter: String? = null,
    /** The status exactly as reported. */
    @SerialName("Status")
    val status: String? = null,
    @SerialName("OffsetSteps")
    val offsetSteps: Double? = null,
    @SerialName("BracketsUsed")
    val bracketsUsed: Int = 0,
    @SerialName("BracketsInWindow")
    val bracketsInWindow: Int = 0,
    @SerialName("Flags")
    val flags: List<String> = emptyList(),
)
