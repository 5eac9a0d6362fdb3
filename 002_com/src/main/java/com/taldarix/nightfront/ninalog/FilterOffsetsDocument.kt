/*
 * Serializable root mapping string keys to FilterOffsetsProfile values; a missing Profiles key
 * decodes to an empty map.
 */
package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FilterOffsetsDocument(
    @SerialName("Profiles") val profiles: Map<String, FilterOffsetsProfile> = emptyMap(),
)
