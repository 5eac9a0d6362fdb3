package com.taldarix.nightfront.ui

/**
 * How a project's interval is displayed and entered: an empty field means the default of every
 * 10 minutes.
 */
internal object IntervalText {
    /** The interval field's text: the minute count, or empty when none is set. */
    fun intervalText(intervalMinutes: Int?): String = intervalMinutes?.toString() ?: ""

    /** The placeholder/label shown while the field is empty. */
    fun emptyIntervalLabel(): String = "Empty: every 10 minutes"

    /**
     * Parse an edited interval-field value: empty passes null, a whole number passes that number,
     * and anything else gives a message rather than a crash.
     * Returns the text from applying the value, or the warning text to show.
     */
    fun parseInterval(current: AnalysisState, text: String): String {
        // Surrounding whitespace is ignored, so a field of only spaces means the default.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return current.applyInterval(null)

        // toIntOrNull accepts a sign, so "0" and "-5" go to applyInterval unchanged. Decimals and
        // values beyond Int range get the message.
        trimmed.toIntOrNull()?.let { return current.applyInterval(it) }
        return "That is not a whole number. Enter minutes, or leave it empty for the default."
    }
}
