package com.taldarix.nightfront.ui

import java.time.LocalTime

/** Clock times as the pickers write them. */
object TimeText {
    /** The `HH:MM` (or `HH:MM:SS`) time in [text]; null when it is not one. */
    fun capabilityTime(text: String): LocalTime? = runCatching { LocalTime.parse(text.trim()) }.getOrNull()
}
