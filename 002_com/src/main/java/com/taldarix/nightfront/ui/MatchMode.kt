package com.taldarix.nightfront.ui

/**
 * Ways to compare two strings: whole-string equality, either exact or
 * ignoring case — never a substring match.
 */
enum class MatchMode {
    EXACT,
    IGNORE_CASE;

    fun matches(text: String, pattern: String): Boolean = when (this) {
        EXACT -> text == pattern
        // Characters are compared without a locale, so the device's default Locale never changes
        // the result.
        IGNORE_CASE -> text.equals(pattern, ignoreCase = true)
    }
}
