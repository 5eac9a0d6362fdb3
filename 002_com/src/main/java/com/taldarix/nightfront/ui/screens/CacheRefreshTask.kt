package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import com.taldarix.nightfront.ui.RecommenderJump

/**
 * Runs the suspending action of the entry mapped to [key] in [cache], if there is one.
 */
internal class CacheRefreshTask(
    private val cache: Map<RecommenderJump, BringIntoViewRequester>,
    private val key: RecommenderJump,
) {
    suspend fun runSuspend() {
        // The lookup happens on each call; a key with no entry runs nothing.
        cache[key]?.bringIntoView()
    }
}
