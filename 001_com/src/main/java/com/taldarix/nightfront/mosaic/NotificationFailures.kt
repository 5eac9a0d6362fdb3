package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.events.describeStage

/**
 * Summarizes the most recent failed notification delivery attempts.
 *
 * Returns compact lines describing the most recent failures first, at most [limit] of them,
 * followed by a count of the older failures left out.
 */
fun summarizeFailures(failures: List<NotificationFailure>, limit: Int = 3): List<String> {
    if (failures.isEmpty()) {
        return emptyList()
    }

    // Input runs oldest to newest; reversing first keeps the newest. A negative limit makes take
    // throw.
    val summarized = failures.asReversed()
        .take(limit)
        .map { failure ->
            val channel = failure.channel?.let { "${it.label} notification" } ?: "Notification"
            val stageSuffix = failure.stepId?.let { " (${describeStage(it)})" } ?: ""
            "$channel failed$stageSuffix: ${failure.message}"
        }

    // Example: 5 failures with limit 3 give 3 lines plus "… and 2 earlier notification failures".
    val hiddenCount = failures.size - summarized.size
    if (hiddenCount > 0) {
        return summarized + "… and $hiddenCount earlier notification failure${if (hiddenCount == 1) "" else "s"}"
    }
    return summarized
}
