package com.taldarix.nightfront.ninalog

import java.nio.file.Path

/**
 * The PHD2 tab's summary line. Null while no log directory is set or nothing has been analyzed;
 * a prompt while the shown result does not belong to the current directory.
 */
object SessionSummarizer {

    fun summarize(logDir: Path?, analyzed: Boolean, log: Phd2Log?): String? {
        if (logDir == null || !analyzed) return null
        // A result read from another directory is stale, so it is never summarized.
        if (log == null || log.path != logDir) return "Press Analyze to read the PHD2 logs."
        // A log-level message replaces the whole summary, counts included.
        log.message?.let { return "$it." }

        val parts = mutableListOf<String>()
        val guided = log.sessions.size
        // E.g. 3 sessions on 2 of 5 nights gives "3 guiding sessions on 2 of 5 nights."
        parts += if (guided == 0) {
            "No guiding session in the PHD2 logs for the ${formatCount(log.nights.size, "night")} read."
        } else {
            "${formatCount(guided, "guiding session")} on ${log.nightDates.size} of " +
                "${formatCount(log.nights.size, "night")}."
        }
        // Lines that could not be read and files that could not be opened are reported, not hidden.
        if (log.stats.malformedLines > 0) {
            parts += "${formatCount(log.stats.malformedLines, "line")} could not be read."
        }
        if (log.errors.isNotEmpty()) {
            parts += "${formatCount(log.errors.size, "file")} could not be opened."
        }
        return parts.joinToString(" ")
    }

    /**
     * Plain "s" for every count but 1, including 0.
     */
    private fun formatCount(count: Int, noun: String): String =
        if (count == 1) "$count $noun" else "$count ${noun}s"
}
