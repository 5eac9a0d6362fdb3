package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The observing night of a NINA log file, read from the start stamp its name begins with. */
object LogNightName {
    private val STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    /** The night the log's start stamp falls in; null for a name that is not a NINA log name. */
    fun nightOf(fileName: String): LocalDate? {
        // A conforming name's canonical form begins with its yyyyMMdd-HHmmss start stamp.
        val stamp = LogFileNames.normalizeLogName(fileName)?.take(15) ?: return null
        return runCatching { LocalDateTime.parse(stamp, STAMP_FORMAT) }.getOrNull()?.let(NightDate::observingNight)
    }
}
