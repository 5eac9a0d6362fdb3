/*
 * Builds user-facing strings from names and counts; the count-based ones switch wording only when
 * the count is exactly 1, and two of them show blank names as (blank).
 */
package com.taldarix.nightfront.ui

/** User-facing message wording. */
object Messages {

    /**
     * Names the moon profiles that filters refer to but this config does not
     * have; null when there are none.
     */
    fun missingProfilesMessage(missing: List<MissingNameFinder.Missing>): String? {
        if (missing.isEmpty()) return null
        // Sums filters across all missing names: entries with 1 and 2 filters give "3 filters
        // name", not one phrase per name.
        val filters = missing.sumOf { it.filters }
        // joinToString uses its default comma-and-space separator, so two names read "a, b".
        val names = missing.joinToString { it.name.ifBlank { "(blank)" } }
        return "${if (filters == 1) "1 filter names" else "$filters filters name"} a moon " +
            "profile this config does not have: $names"
    }

    fun noHorizonMessage(name: String) =
        "No horizon for $name; NINA's profile horizon is used if it has one."

    fun logSuggestionsMessage(name: String) = "Log suggestions use Analysis's nights: $name"

    /**
     * A count of 0 takes the plural branch and reads "0 filters; they will plan".
     */
    fun usedByMessage(count: Int): String {
        val plural = if (count == 1) "it" else "they"
        return "Used by ${if (count == 1) "1 filter" else "$count filters"}; $plural will plan " +
            "with Min Moon Separation instead. Delete?"
    }

    fun renamedInMessage(count: Int) =
        "Renamed in ${if (count == 1) "1 filter" else "$count filters"}"

    fun loadPrompt(name: String) = "Load $name?"

    fun alreadyOpenMessage(name: String) = "$name is already open."

    fun duplicateNameMessage(name: String) = "Another profile is already named \"$name\"."

    fun chooseForMessage(target: String): String {
        val name = target.ifBlank { "(blank)" }
        return "Choose for $name"
    }
}
