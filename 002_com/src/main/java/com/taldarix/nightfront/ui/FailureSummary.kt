package com.taldarix.nightfront.ui

import com.taldarix.nightfront.notify.ReportRecordFactory

/**
 * The latest [limit] failures, newest first, each prefixed with the channel
 * and step it came from, plus a trailing count line when some are older.
 */
fun formatFailures(failures: List<NotificationFailure>, limit: Int = 3): List<String> {
    if (failures.isEmpty()) return emptyList()
    // Failures are appended at the end, so reversing puts the newest first.
    val latest = failures.asReversed().take(limit)
    val lines = latest.map { failure ->
        val channel = failure.channel?.let { "${it.label} notification" } ?: "Notification"
        val step = failure.step?.let { " (${ReportRecordFactory.displayLabel(it)})" } ?: ""
        "$channel failed$step: ${failure.message}"
    }
    // For example, 5 failures with a limit of 3 add "… and 2 earlier notification failures".
    val omitted = failures.size - lines.size
    return if (omitted > 0) {
        lines + "… and $omitted earlier notification failure${if (omitted == 1) "" else "s"}"
    } else {
        lines
    }
}
