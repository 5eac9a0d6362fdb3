package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import kotlin.ranges.ClosedRange
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One `.log` file on the device. Name + size + mtime identify the file's state.
 */
@Serializable
@SerialName("file")
data class StoredLogFile(
    val name: String,
    /** Size on device. */
    val sizeBytes: Long,
    /** Modification time on device. */
    val modifiedMillis: Long,
    /** First / last session-night this file covers (null if unknown). */
    val firstNight: String? = null,
    val lastNight: String? = null,
    /** Every one of this file's sessions has ended. */
    val complete: Boolean,
    /** A process identifier seen in the file. */
    val processId: String? = null,
) : OverheadStoreRecord {
    /**
     * Null unless both night bounds are set; each must be ISO yyyy-MM-dd text, or parse throws
     * DateTimeParseException.
     */
    val nightRange: ClosedRange<LocalDate>? get() {
        val first = firstNight?.let(LocalDate::parse) ?: return null
        val last = lastNight?.let(LocalDate::parse) ?: return null
        // If lastNight is earlier than firstNight, this range is empty and contains no date.
        return first..last
    }
}
