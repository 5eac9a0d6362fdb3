package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/**
 * One event read from a NINA log: its place in the log's sequence and its local time. Events
 * name these either seq/at or sequence/timestamp; each pair reads the other.
 */
sealed interface NinaLogEvent {
    val seq: Long get() = sequence
    val at: LocalDateTime get() = timestamp
    val sequence: Long get() = seq
    val timestamp: LocalDateTime get() = at
}
