package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.GalleryStore
import com.taldarix.nightfront.skymap.SolveStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Looks up the entry's status in the store; any failure yields null.
internal class FetchEntryCoroutine(
    private val store: GalleryStore,
    private val entry: GalleryEntry,
) {
    /**
     * Callers get null for any thrown failure, so they must handle null instead of exceptions.
     */
    suspend fun run(): SolveStatus? =
        withContext(Dispatchers.IO) { runCatching { store.linkStatus(entry) }.getOrNull() }
}
