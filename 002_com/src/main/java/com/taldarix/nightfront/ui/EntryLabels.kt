package com.taldarix.nightfront.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The row labels of the recommender's coverage chart. */
object EntryLabels {
    private val format = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)

    /** A night's row label, by the date the night starts on. */
    fun groupLabel(date: LocalDate): String = format.format(date)
}
