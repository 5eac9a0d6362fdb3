package com.taldarix.nightfront.ui.sky

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure date-parsing, preset-offset, and formatting helpers behind the sky screen's observation-night controls.
 */
object DateUtils {
    /**
     * The preset night offsets (in nights before/after the anchor): a week and a month either side, ascending.
     */
    val offsets: List<Int> = listOf(-30, -7, 7, 30)

    /**
     * The match covers the whole string and needs zero-padded month and day, so unpadded forms
     * return null before parsing.
     */
    private val ISO_PATTERN = Regex("""\d{4}-\d{2}-\d{2}""")

    /**
     * Parses an ISO-8601 observation date ("2026-05-10").
     *
     * Returns the [LocalDate] when [s] is a well-formed ISO date; returns null when it is blank, malformed
     * ("May 1", "garbage", "2026-13-40"), or otherwise unusable.
     */
    fun parseIsoDate(s: String): LocalDate? {
        // Surrounding whitespace is tolerated; inner whitespace fails the pattern.
        val trimmed = s.trim()
        if (!ISO_PATTERN.matches(trimmed)) return null
        // LocalDate.parse also rejects impossible days (2026-02-30), so a regex-shaped but nonsensical date stays null.
        return runCatching { LocalDate.parse(trimmed) }.getOrNull()
    }

    /**
     * Renders an offset as a label, using a true Unicode minus sign for non-positive offsets ("−30 nights" vs
     * "+30 nights").
     */
    fun formatOffset(offset: Int): String {
        // Zero takes the minus branch and renders as "−0 nights".
        val sign = if (offset > 0) "+" else "−"
        return "$sign${kotlin.math.abs(offset)} nights"
    }

    /**
     * Locale.US keeps weekday and month names in English whatever the device locale.
     */
    private val DISPLAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM d, yyyy", Locale.US)

    /**
     * Formats [date] for display, prefixed with "Tonight · " when [tonight] is true — otherwise the bare label.
     */
    fun formatNight(date: LocalDate, tonight: Boolean): String {
        val label = DISPLAY_FORMAT.format(date)
        return if (tonight) "Tonight · $label" else label
    }
}
