package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * One parsed NINA log entry: the header fields, the raw header + body, and the process id
 * of the log it came from.
 *
 * In/out: built by [LogParser]'s streaming parser.
 *
 * Public API:
 * - [linesWithHeader] — the header then [continuation].
 * - [dedupKey] — pid, then raw header, then body.
 * - The fields [processId], [timestamp], [level], [source], [member], [message],
 *   [continuation].
 */
class LogEntry2(
    val processId: String,
    private val fileName: String,
    private val rawTimestamp: String,
    val timestamp: LocalDateTime,
    val level: String,
    val source: String,
    val member: String,
    val message: String,
    private val header: String,
    val continuation: List<String>,
) {
    val linesWithHeader: List<String> get() = buildList {
        add(header)
        addAll(continuation)
    }

    /**
     * Identity of the entry: the process id, the raw header and the body lines joined by
     * newlines, separated by NUL characters.
     */
    val dedupKey: String get() = buildString {
        // NUL separators keep fields from running together, e.g. pid "1" with a header starting
        // "23" versus pid "12" with one starting "3". The file name is left out, so the same entry
        // read from two files gets one key.
        append(processId)
        append(0x00.toChar())
        append(header)
        append(0x00.toChar())
        append(continuation.joinToString("\n"))
    }
}
