package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One N.I.N.A. log file catalog entry.
 *
 * [nightRange] spans the nights covered by the log file; it is null unless both
 * [firstNight] and [lastNight] are set.
 */
@Serializable
@SerialName("file")
data class StoredLogFile(
    val name: String,
    val sizeBytes: Long,
    val modifiedMillis: Long,
    val firstNight: String? = null,
    val lastNight: String? = null,
    val complete: Boolean,
    val processId: String? = null,
) : OverheadRecord {
    /**
     * Getter-only, so it is left out of serialization and reparsed on each read; a malformed date
     * throws DateTimeParseException.
     */
    val nightRange: ClosedRange<LocalDate>?
        get() {
            val f = LocalDate.parse(firstNight ?: return null)
            val l = LocalDate.parse(lastNight ?: return null)
            // A firstNight later than lastNight gives an empty range rather than an error.
            return f..l
        }
}
