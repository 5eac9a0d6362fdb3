/*
 * Models one scanned entry as a closed set of cases: a directory or loose file with its byte size,
 * or an unreadable entry with its reason.
 */
package com.taldarix.nightfront.processing

sealed class ProcessingEntry {
    abstract val name: String

    data class Directory(
        override val name: String,
        val sizeBytes: Long,
    ) : ProcessingEntry()

    data class LooseFile(
        override val name: String,
        val sizeBytes: Long,
    ) : ProcessingEntry()

    data class Unreadable(
        override val name: String,
        val reason: String,
    ) : ProcessingEntry()
}
