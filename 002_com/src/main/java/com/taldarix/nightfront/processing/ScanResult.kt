package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One pre-scan's result. [headers] are the headers of the readable frames. [onlineOnly] are files
 * present only as online placeholders, which are not read. [failed] lists files whose header read
 * failed, with the error. [readFromCache] and [readFromDisk] count where headers came from, and
 * [rootErrors] are the messages for unreadable root folders.
 */
data class ScanResult(
    val headers: List<FrameHeader>,
    val onlineOnly: List<Path>,
    val failed: List<Pair<Path, String>>,
    val readFromCache: Int,
    val readFromDisk: Int,
    val rootErrors: List<String>,
) {
    /**
     * Computed on each access from onlineOnly, so it always equals that list's size and is never
     * stored separately.
     */
    val onlineOnlyCount: Int get() = onlineOnly.size
}
