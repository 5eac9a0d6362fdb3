package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * One parsed log record: a header line plus any continuation lines that follow it
 * (stack traces, multi-line messages).
 */
class LogEntry(
    val processId: String,
    private val fileName: String,
    private val rawTimestamp: String,
    val at: LocalDateTime,
    val level: String,
    val source: String,
    val member: String,
    val message: String,
    /** The exact header line as read. */
    private val header: String,
    val continuation: List<String>,
) {
    /** Raw lines — header first, continuation after, as written on disk. */
    fun withHeader(): List<String> = listOf(header) + continuation

    /** Identity of the entry: process id, header and continuation. */
    val key: String get() = processId + "\u0000" + header + "\u0000" + continuation.joinToString("\n")
}
