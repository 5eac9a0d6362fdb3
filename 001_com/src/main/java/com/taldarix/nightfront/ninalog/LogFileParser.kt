package com.taldarix.nightfront.ninalog

import java.io.BufferedReader
import java.time.LocalDateTime

/**
 * Streaming NINA log parser. A line opening with an ISO date and a bar within columns
 * 19 to 30 starts a record; the non-blank lines after it (up to 200) are its
 * continuation, and a blank line or one starting with `---` closes it.
 */
object LogFileParser {

    /** A line opening a record: ISO date at column 0, `T` at column 10, first bar at column 19 to 30. */
    fun isHeaderLine(line: String) =
        line.length >= 24 && line[4] == '-' && line[7] == '-' && line[10] == 'T' &&
            line[0].isDigit() &&
            (line.indexOf('|') in 19..30)

    /**
     * The six bar-separated fields of a record line, the last one keeping any further
     * bars, padded with empty strings; null when the line has fewer than four fields.
     */
    fun splitFields(line: String): Array<String>? {
        // The limit keeps any bars inside the message in the sixth field.
        val parts = line.split('|', limit = 6)
        // A header with fewer than four fields opens no record, so its body lines are dropped.
        if (parts.size < 4) return null
        return Array(6) { index -> parts.getOrElse(index) { "" } }
    }

    /**
     * Stream [reader]'s lines into entries, tagging each with its [processId] and
     * [fileName]. Record lines whose timestamp does not parse start no entry.
     */
    fun parseStream(processId: String, fileName: String, reader: BufferedReader, emit: (LogEntry) -> Unit) {
        var keyline: Array<String>? = null
        var at: LocalDateTime? = null
        var headerLine = ""
        val continuation = mutableListOf<String>()
        fun emitOpen() {
            val fields = keyline
            if (fields != null && at != null) {
                emit(
                    LogEntry(
                        processId = processId,
                        fileName = fileName,
                        rawTimestamp = fields[0],
                        at = at!!,
                        level = fields[1],
                        source = fields[2],
                        member = fields[3],
                        message = fields[5],
                        header = headerLine,
                        continuation = continuation.toList(),
                    )
                )
            }
            // Clearing keyline makes later body lines drop until the next header; headerLine is
            // simply overwritten.
            keyline = null; at = null; continuation.clear()
        }
        while (true) {
            val line = reader.readLine() ?: break
            if (isHeaderLine(line)) {
                // The previous record is closed before this header is checked, so it is emitted
                // even when this line is rejected.
                emitOpen()
                val fields = splitFields(line) ?: continue
                // An unparseable timestamp leaves no record open, so the lines after it are
                // dropped.
                val parsed = LogTimestamps.parse(fields[0]) ?: continue
                keyline = fields; headerLine = line; at = parsed
            } else if (line.isBlank() || line.startsWith("---")) {
                emitOpen()   // blank and "---" lines close the open record
            } else if (keyline != null && continuation.size < 200) {   // continuation capped at 200 lines
                // Past 200 lines, further lines are dropped but the record stays open until a
                // blank, `---` or header line.
                continuation += line
            }
            // Body lines outside a record are dropped.
        }
        // Flushes the last record when the stream ends without a closing line.
        emitOpen()
    }
}
