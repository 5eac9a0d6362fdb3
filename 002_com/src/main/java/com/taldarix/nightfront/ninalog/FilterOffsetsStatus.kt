package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-filter offset outcome, relative to a reference filter, with the bracket
 * counts and flags that went into it.
 */
@Serializable
data class FilterOffsetsStatus(
    @SerialName("Filter") val filter: String? = null,
    @SerialName("ReferenceFilter") val referenceFilter: String? = null,
    @SerialName("Status") val status: String? = null,
    @SerialName("OffsetSteps") val offsetSteps: Double? = null,
    @SerialName("BracketsUsed") val bracketsUsed: Int = 0,
    @SerialName("BracketsInWindow") val bracketsInWindow: Int = 0,
    @SerialName("Flags") val flags: List<String> = emptyList(),
    @SerialName("EvaluatedUtc") val evaluatedUtc: String? = null,
    @SerialName("NewestBracketUtc") val newestBracketUtc: String? = null,
)
