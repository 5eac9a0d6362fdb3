/*
 * Picks how two strings compare: EXACT needs identical text, while IGNORE_CASE ignores letter
 * case.
 */
package com.taldarix.nightfront.mosaic

enum class MatchMode {
    EXACT,
    IGNORE_CASE;

    fun matches(value: String, other: String): Boolean {
        return when (this) {
            EXACT -> value == other
            IGNORE_CASE -> value.equals(other, ignoreCase = true)
        }
    }
}
