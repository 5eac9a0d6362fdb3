/*
 * Remembers the last position written and returns a SetReadoutMode item only when a new position
 * differs from it. The first call always produces an item, and calls that produce nothing draw no
 * id from the counter.
 */
package com.taldarix.nightfront.sequence

import kotlin.collections.emptyList
import kotlinx.serialization.json.JsonElement

internal class FilterChangeTracker {
    var lastFilterPosition: Int? = null
        private set

    // Emits a SetReadoutMode item only when the value differs from the last one emitted.
    fun switchFilterIfChanged(
        idCounter: IdCounter,
        filterName: String,
        position: Int?,
    ): List<JsonElement> {
        // A null position becomes -1, so two null calls in a row count as unchanged. The stored
        // value is this normalized number, never null after the first call.
        val targetPosition = position ?: -1
        val lastPosition = this.lastFilterPosition
        if (lastPosition != null && targetPosition == lastPosition) return emptyList()
        this.lastFilterPosition = targetPosition
        return listOf(
            SequenceJsonBuilder.setReadoutMode(
                idCounter = idCounter,
                parentId = filterName,
                mode = targetPosition,
            ),
        )
    }
}
