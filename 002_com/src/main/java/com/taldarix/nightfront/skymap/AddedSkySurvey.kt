/*
 * Describes one added sky survey as a serializable record with an id, kind, location and string
 * properties.
 */
package com.taldarix.nightfront.skymap

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * An empty properties map is never written when encoding, and decoding without it gives an empty
 * map.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AddedSkySurvey(
    val id: String,
    val kind: String,
    val location: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val properties: Map<String, String> = emptyMap(),
)
