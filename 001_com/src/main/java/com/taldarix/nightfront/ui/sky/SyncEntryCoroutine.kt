package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.SolveCoordinator
import com.taldarix.nightfront.skymap.WriteResult
import androidx.compose.runtime.MutableState

// Runs the reload, then updates the selection, the verdict and the image cache
// with its outcome.
internal class SyncEntryCoroutine(
    private val cache: SkyImageCache,
    private val entry: GalleryEntry,
    private val state: GalleryState,
    private val coordinator: SolveCoordinator,
    private val syncing: MutableState<Boolean>,
    private val syncVerdict: MutableState<String?>,
) {
    suspend fun run() {
        // Reload failures arrive here as Refused, not as thrown exceptions.
        val result = FetchResultCoroutine(coordinator, entry).run()
        // Cleared before branching so the syncing flag drops on both success and refusal.
        syncing.value = false
        // Every result other than Refused counts as success.
        if (result !is WriteResult.Refused) {
            // Success: clear the selection if it is this entry and evict the
            // entry's cached image.
            if (state.selectedEntryId == entry.id) state.selectedEntryId = null
            cache.evict(entry.id)
        } else {
            // Refusal: show the verdict and invalidate the entry's cached image.
            syncVerdict.value = GalleryLabels.syncVerdict(result.status)
            cache.invalidate(entry.id)
        }
    }
}
