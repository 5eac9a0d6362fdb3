/*
 * Holds a serializable record of a path with its size, modification time, width, height and
 * fingerprint.
 */
package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * Extras are left out when encoding and decode back as the empty default map.
 */
@Serializable
data class OriginalLink(
    val path: String,
    val bytes: Long,
    val modifiedUtc: String,
    val width: Int,
    val height: Int,
    val fingerprint: String,
    @Transient val extras: Map<String, JsonElement> = emptyMap(),
)
