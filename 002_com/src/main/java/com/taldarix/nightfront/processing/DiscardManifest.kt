/*
 * Serializable list of discarded files plus a schema version, default 1.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable
data class DiscardManifest(
    val schemaVersion: Int = 1,
    val files:         List<DiscardedFile> = emptyList()
)
