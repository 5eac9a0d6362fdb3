package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.RemoteJobMarker

// Returns the first marker description found for the given name among the folders, or null.
internal class FindMarkerJob(
    private val folders: List<RigView>,
    private val name: String,
) {
    suspend fun start(): String? =
        folders.firstNotNullOfOrNull {
            // Folders are checked in order, and the search stops at the first non-null
            // description.
            RemoteJobMarker.describeBlocker(name, it.folder.path)
        }
}
