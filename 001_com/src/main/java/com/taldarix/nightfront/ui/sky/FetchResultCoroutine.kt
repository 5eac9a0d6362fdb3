package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.HeaderInfo
import com.taldarix.nightfront.skymap.SolveCoordinator
import com.taldarix.nightfront.skymap.WriteResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reloads the entry through the coordinator; a thrown failure becomes a
// Refused result carrying its message.
internal class FetchResultCoroutine(
    private val coordinator: SolveCoordinator,
    private val entry: GalleryEntry,
) {
    /**
     * Reload failures never escape as exceptions; callers only need to check for Refused.
     */
    suspend fun run(): WriteResult<out HeaderInfo> = withContext(Dispatchers.IO) {
        // A message-less exception falls back to toString(), so the Refused reason is never null.
        runCatching { coordinator.reloadEntry(entry.id) }
            .getOrElse { WriteResult.Refused(it.message ?: it.toString()) }
    }
}
