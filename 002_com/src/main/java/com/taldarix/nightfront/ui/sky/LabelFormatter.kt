package com.taldarix.nightfront.ui.sky

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Explicit text for comparison labels; motion labels carry their observation date and qualification markers. */
object LabelFormatter {

    /**
     * Locale.US fixes the month abbreviations regardless of device locale.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.US)

    /** The "N more targets in view…" notice text, or null when nothing is hidden. */
    fun formatHiddenCount(hidden: Int): String? {
        // Zero and negative counts give no notice.
        if (hidden <= 0) return null
        val noun = if (hidden == 1) "target" else "targets"
        return "$hidden more $noun in view not outlined; zoom in to see them"
    }

    /** Name · date, plus "· outside its date window" and "· position unreliable" when applicable. */
    fun formatLabel(
        name: String,
        date: LocalDate,
        dateWindowViolated: Boolean,
        positionUnreliable: Boolean,
    ): String {
        // The date uses LocalDate's ISO text, not dateFormatter.
        var text = "$name · $date"
        // Markers are always appended in this order.
        if (dateWindowViolated) text += " · outside its date window"
        if (positionUnreliable) text += " · position unreliable"
        return text
    }

    /** Compact date label for a trail tick mark (e.g. "Aug 14"). */
    fun formatDate(date: LocalDate): String = dateFormatter.format(date)
}
