package com.taldarix.nightfront.ui

import com.taldarix.nightfront.store.SyncStore
import kotlinx.coroutines.CoroutineScope

/** As [RefreshAction], but refreshes only if [AnalysisState.accepts] the given [store]. */
class ConditionalRunAction(private val state: AnalysisState, private val store: SyncStore) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // When [store] is not accepted, this returns without refreshing anything.
        if (state.accepts(store)) state.refreshSuspend()
    }
}
