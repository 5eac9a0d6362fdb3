/*
 * Models log records as a closed set of subclasses, each keeping the raw timestamp text beside its
 * LocalDateTime, a key and a short type code. toRecord joins those three strings the same way for
 * every subclass, so a subclass only chooses its key and code. Most subclasses fix the code as a
 * constant, while FileEntry and SessionEntry derive it from their SpanKind and SequencedEntry
 * takes it from its constructor.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

sealed class LogEntry {
    abstract val rawTimestamp: String

    abstract val at: LocalDateTime

    abstract val key: String

    abstract val typeCode: String

    // Pipe-separated record: raw timestamp, type code, key.
    fun toRecord(): String = "$rawTimestamp|$typeCode|$key"

    class UpdateEntry(
        override val rawTimestamp: String,
        override val at: LocalDateTime,
    ) : LogEntry() {

        /**
         * Fixed empty key, so toRecord for this entry ends in a bare separator, e.g. "t|UP|".
         */
        override val key: String = ""

        override val typeCode: String = "UP"
    }

    class CancelNotice(
        override val rawTimestamp: String,
        override val at: LocalDateTime,
    ) : LogEntry() {

        override val key: String = ""

        override val typeCode: String = "CN"
    }

    /**
     * Takes its type code as a constructor argument and holds a builder that creates a
     * NinaLogEvent only once a Long is passed to it.
     */
    class SequencedEntry(
        override val rawTimestamp: String,
        override val at: LocalDateTime,
        private val kindCode: String,
        override val key: String,
        val builder: (Long) -> NinaLogEvent,
    ) : LogEntry() {
        override val typeCode: String
            get() = kindCode
    }

    class TransactionEntry(
        override val rawTimestamp: String,
        override val at: LocalDateTime,
        val trigger: String,
        val detail: String,
    ) : LogEntry() {
        /**
         * Key is the trigger, so trigger "x" with raw timestamp "t" gives the record "t|TX|x".
         */
        override val key: String = trigger

        override val typeCode: String = "TX"
    }

    class TimestampEntry(
        override val rawTimestamp: String,
        override val at: LocalDateTime,
        val trigger: String,
        val category: String?,
        val detail: String,
    ) : LogEntry() {
        override val key: String = trigger

        override val typeCode: String = "TS"
    }

    class IndexEntry(
        override val rawTimestamp: String,
        override val at: LocalDateTime,
        val nodeClass: String,
        private val category: String,
        val message: String,
    ) : LogEntry() {
        override val key: String = nodeClass

        override val typeCode: String = "IX"
    }

    class FileEntry(
        override val rawTimestamp: String,
        override val at: LocalDateTime,
        val kind: SpanKind,
        val path: String,
    ) : LogEntry() {
        override val key: String = path

        /**
         * Computed on each read: SpanKind.ITEM yields "IF" and every other kind "CF".
         */
        override val typeCode: String
            get() = if (kind == SpanKind.ITEM) "IF" else "CF"
    }

    class SessionEntry(
        override val rawTimestamp: String,
        override val at: LocalDateTime,
        val kind: SpanKind,
        val summary: String,
        val path: String,
        val detail: String,
    ) : LogEntry() {

        override val key: String = summary

        override val typeCode: String
            get() = if (kind == SpanKind.ITEM) "IS" else "CS"
    }
}
