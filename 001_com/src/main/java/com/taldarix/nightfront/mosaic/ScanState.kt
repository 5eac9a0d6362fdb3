package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.discovery.DiscoveryRegion
import com.taldarix.nightfront.discovery.ObjectType

// --- Scan lifecycle state, held in Compose snapshot state.
class ScanState {
    var running by mutableStateOf(false)
    var selectedItems by mutableStateOf<Set<ObjectType>>(emptySet())
    var selectedTags by mutableStateOf<Set<String>>(emptySet())
    var result by mutableStateOf<DiscoveryRegion?>(null)
    var revision by mutableStateOf(0)  // bumped on every publish
        private set

    /** Publish a scan: seed its selection, install its result, mark a scan running, bump the revision. */
    fun publish(items: Set<ObjectType>, tags: Set<String>, result: DiscoveryRegion?) {
        selectedItems = items
        selectedTags = tags
        this.result = result
        // Set to true even when result is null.
        running = true
        // Bumped last, once selection and result are in place; it changes even when identical
        // values are republished.
        revision++
    }
}
