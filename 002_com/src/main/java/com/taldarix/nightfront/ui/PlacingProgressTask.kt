package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.InboxRouting
import kotlinx.coroutines.CoroutineScope

/**
 * Placing step: builds the inbox routing plan, showing each placed item as progress.
 */
internal class PlacingProgressTask(
    private val lookup: BlinkReviewer.CalibrationEntry,
    private val entries: Map<String, InboxRouting.Decision>,
    private val reviewer: BlinkReviewer
) {
    internal suspend fun runPlacing(
        scope: CoroutineScope
    ): InboxRouting.RouteResult {
        // Each progress line reads like "Placing (3/10) item", using the counts that
        // buildRoutePlan reports.
        return InboxRouting.buildRoutePlan(
            lookup.inbox(),
            entries,
            lookup.projectRoot(),
            lookup.settings(),
            onProgress = { current, total, item -> reviewer.showProgress("Placing ($current/$total) $item") },
        )
    }
}
