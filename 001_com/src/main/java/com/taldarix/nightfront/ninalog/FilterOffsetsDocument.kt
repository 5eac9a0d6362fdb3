/*
 * Root document keyed by string profile names, each mapped to its offset data; a missing Profiles
 * field decodes as empty.
 */
package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FilterOffsetsDocument(
    @SerialName("Profiles") val profiles: Map<String, FilterOffsetsProfile> = emptyMap()
)
