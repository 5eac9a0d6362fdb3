/*
 * Serializable commit record pairing a filter name with its new focus offset; absent fields decode
 * as null and 0.
 */
package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FilterOffsetsCommitEntry(
    @SerialName("Filter") val filter: String? = null,
    @SerialName("NewFocusOffset") val newFocusOffset: Int = 0
)
