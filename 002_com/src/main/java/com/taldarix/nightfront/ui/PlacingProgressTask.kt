package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.InboxRouting
import kotlinx.coroutines.CoroutineScope

/**
 * Placing step: commits the inbox routing plan, showing each placed item as progress.
 */
internal class PlacingProgressTask(
    private val plan: InboxRouting.RoutePlan,
    private val entries: Map<String, InboxRouting.Decision>,
    private val layout: InboxRouting.RigLayout,
    private val reviewer: BlinkReviewer
) {
    internal suspend fun runPlacing(
        scope: CoroutineScope
    ): InboxRouting.RouteResult {
        // Each progress line reads like "Placing (3/10) item", using the counts that
        // commit reports.
        return InboxRouting.commit(
            plan,
            entries,
            layout,
            progress = { current, total, item -> reviewer.setBusyText("Placing ($current/$total) $item") },
        )
    }
}
