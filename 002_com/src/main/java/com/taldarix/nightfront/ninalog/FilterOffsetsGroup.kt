package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A filter-offset group: its member filter names, an optional reference filter and a confirmed flag. */
@Serializable
data class FilterOffsetsGroup(
    @SerialName("Members") val members: List<String> = emptyList(),
    @SerialName("ReferenceFilter") val referenceFilter: String? = null,
    @SerialName("Confirmed") val confirmed: Boolean = false,
)
