package com.taldarix.nightfront.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The title a night's section carries on the analysis pages. */
object NightTitles {
    private val format = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", Locale.ENGLISH)

    fun format(night: LocalDate): String = format.format(night)
}
