/*
 * Serializable pair of a filter name and its new focus offset, one entry inside a commit.
 */
package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FilterOffsetsCommitEntry(
    @SerialName("Filter") val filter: String? = null,
    @SerialName("NewFocusOffset") val newFocusOffset: Int = 0,
)
