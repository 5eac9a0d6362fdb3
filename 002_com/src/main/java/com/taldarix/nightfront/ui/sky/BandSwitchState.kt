package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.mutableStateMapOf
import com.taldarix.nightfront.discovery.CatalogLoader

/**
 * The sky map's engine, one for every window of the workspace: the discovery catalog it reads,
 * the night it shows, and the frame each window last asked it to show.
 */
class BandSwitchState(val catalog: () -> CatalogLoader) {
    /** The night the sky map shows, or real time. */
    internal val history = ObservingDate()

    /** By window id, the frame request that waits for the sky map to be ready. */
    private val frameRequests = mutableStateMapOf<String, () -> Unit>()

    /** Queues [show] for [windowId], in place of that window's earlier request. */
    fun requestFrame(windowId: String, show: () -> Unit) {
        frameRequests[windowId] = show
    }

    /** Forgets what the engine keeps for a window that was closed. */
    fun removeWindow(windowId: String) {
        frameRequests.remove(windowId)
    }
}
