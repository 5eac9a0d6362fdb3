package com.taldarix.nightfront.ui

import kotlinx.coroutines.CoroutineScope

/** Refreshes [state] from a coroutine. */
class RefreshAction(private val state: AnalysisState) {
    /**
     * Runs in the caller's coroutine; nothing is launched in [scope].
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        state.refresh()
    }
}
