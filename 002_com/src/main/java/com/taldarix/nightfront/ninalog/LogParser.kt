package com.taldarix.nightfront.ninalog

import java.io.BufferedReader
import java.time.LocalDateTime

/**
 * Streaming log-line grouping ([parseStream]) and the one-line header grammar it depends on
 * ([isHeaderLine], split into its 6 pipe fields by [splitFields]).
 *
 * Public API:
 * - [isHeaderLine] — whether a line begins a new log entry.
 * - [splitFields] — a header line's 6 pipe fields (padded), or null when not enough separators.
 * - [parseStream] — stream a reader's lines into [LogEntry2]s, emitting each as it completes.
 */
object LogParser {

    /**
     * Whether a line begins a new log entry: a `yyyy-MM-ddT...` timestamp followed by the
     * pipe between the timestamp and the level.
     */
    internal fun isHeaderLine(line: String): Boolean {
        // Anything shorter than 24 characters can't hold the timestamp and the first pipe, and the
        // guard keeps the index checks below in bounds.
        if (line.length < 24) return false
        if (line[4] != '-' || line[7] != '-' || line[10] != 'T' || !line[0].isDigit()) return false
        val barIndex = line.indexOf('|')
        // The first pipe must sit just after the timestamp.
        return barIndex in 19..30
    }

    /**
     * Split a header line into at most 6 pipe-separated fields, padding missing ones with "",
     * or null when it has fewer than 4 fields. The last field runs to the end of the line, so
     * embedded pipes in it are preserved.
     */
    internal fun splitFields(line: String): Array<String>? {
        // With limit 6, pipes after the fifth stay inside the last field. "t|l|s|m" gives four
        // parts, padded to six with two empty strings.
        val parts = line.split('|', limit = 6)
        if (parts.size < 4) return null
        return Array(6) { i -> if (i < parts.size) parts[i] else "" }
    }

    /**
     * Stream [reader]'s lines into [LogEntry2]s, emitting each entry as soon as it completes so
     * memory is bounded by one entry rather than the whole file.
     */
    internal fun parseStream(
        processId: String,
        fileName: String,
        reader: BufferedReader,
        onEntry: (LogEntry2) -> Unit,
    ) {
        var fields: Array<String>? = null
        var header = ""
        var timestamp: LocalDateTime? = null
        val body = ArrayList<String>()

        fun flush() {
            val f = fields
            val ts = timestamp
            if (f != null && ts != null) {
                // The body is copied because the buffer is cleared and reused right after.
                onEntry(LogEntry2(processId, fileName, f[0], ts, f[1], f[2], f[3], f[5],
                    header, body.toList()))
            }
            fields = null
            timestamp = null
            body.clear()
        }

        while (true) {
            val line = reader.readLine() ?: break
            when {
                isHeaderLine(line) -> {
                    // Flushing before validation means a malformed header still ends the previous
                    // entry. Lines after it are then dropped until the next valid header.
                    flush()
                    val parsed = splitFields(line) ?: continue
                    val ts = NightLogParser.parseTimestamp(parsed[0]) ?: continue
                    fields = parsed
                    header = line
                    timestamp = ts
                }
                // A blank or dashed separator line ends the current entry.
                line.isBlank() || line.startsWith("---") -> flush()
                // Lines before the first valid header, and body lines beyond MAX_ENTRY_LINES, are
                // silently dropped.
                fields != null && body.size < MAX_ENTRY_LINES -> body += line
            }
        }
        // Emit the last entry, since no following header ends it.
        flush()
    }

    /** Cap on body lines kept per entry (see [parseStream]). */
    private const val MAX_ENTRY_LINES = 200
}
