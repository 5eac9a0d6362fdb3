/*
 * A serializable map of cached header entries keyed by string, with schema version 6 and no
 * entries by default.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable
data class HeaderCacheFile(
    val schemaVersion: Int = 6,
    val entries: Map<String, CachedHeaderEntry> = emptyMap(),
)
