/*
 * Records an archived file with its sha256 string and byte count, ready for serialization.
 */
package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * Extras are transient, so they are never encoded and always come back empty after decoding.
 */
@Serializable
data class ArchivedOriginal(
    val file: String,
    val sha256: String,
    val bytes: Long,
    @Transient val extras: Map<String, JsonElement> = emptyMap(),
)
