package com.taldarix.nightfront.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One small-body list as the cache holds it: its kind ("comet" or "asteroid"), when it was
 * fetched, how many rows it listed and skipped, and whether it was fetched under other than the
 * default bounds.
 */
data class FileStamp(
    val kind: String,
    val fetchedAtUtc: String,
    val rowCount: Int,
    val skippedCount: Int,
    val hasCustomBounds: Boolean,
) {
    /** The fetch date here, as "May 12, 2026"; the stored text as it is when it is no instant. */
    fun formattedDownloaded(): String =
        runCatching { downloadedFormat.format(Instant.parse(fetchedAtUtc).atZone(ZoneId.systemDefault())) }
            .getOrDefault(fetchedAtUtc)

    private companion object {
        val downloadedFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    }
}
