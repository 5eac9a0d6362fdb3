package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.lazy.LazyListState

// Brings the list back to its first item.
internal class ResetStateSuspend(
    private val target: LazyListState,
) {
    /**
     * This is a suspend function, so it can only be called from a coroutine.
     */
    internal suspend fun startSuspend() {
        target.scrollToItem(0)
    }
}
