package com.taldarix.nightfront.model

/**
 * Resolves a filter code from a list of filter definitions: red photometric filters first, then
 * photometric filters ranked by [classifyFilter], then luminance filters, then red broadband
 * filters.
 */
object FilterResolver {
    /** The best filter to match by, plus the ordered candidate list. */
    data class Resolution(
        val filter: String?,
        /** The ordered candidates the user can cycle through. */
        val candidates: List<String>,
    )

    /** Matches any of [letters] as a whole token, optionally followed by digits. A hyphenated
     *  suffix prevents the match, except `-band`. */
    private fun buildPattern(letters: String): Regex =
        Regex("(?<![\\p{L}\\p{N}])(?:$letters)\\d*(?![\\p{L}\\p{N}])(?!-(?!band(?![\\p{L}\\p{N}]))[\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
    /** Red filter codes. */
    private val redPattern = buildPattern("r'|rc|rj|red|r")
    /** Codes ranked first by [classifyFilter]. */
    private val infraredPattern = buildPattern("i'|ic|ij|ip|si|i|v|vj|rp|sr")
    /** Codes ranked second by [classifyFilter]. */
    private val greenPattern = buildPattern("g'|gp|sg|g|b|bj")
    /** Codes ranked third by [classifyFilter]. */
    private val uvPattern = buildPattern("u'|up|su|u|z'|zp|sz|z")

    /**
     * Sort rank of a filter name: 0 for [infraredPattern] codes, 1 for [greenPattern], 2 for
     * [uvPattern], else 3.
     */
    fun classifyFilter(name: String): Int = when {
        /**
         * Checks run in this order, so a name matching several patterns takes the lowest rank.
         */
        infraredPattern.containsMatchIn(name) -> 0
        greenPattern.containsMatchIn(name) -> 1
        uvPattern.containsMatchIn(name) -> 2
        else -> 3
    }

    /**
     * "R", "Rc2" and "r-band" count as red; "RGB" and "R-foo" don't, because a letter follows or a
     * hyphenated suffix other than -band does.
     */
    fun isRedFilter(name: String): Boolean = redPattern.containsMatchIn(name)

    /**
     * Candidate filter names in order: red photometric filters, all photometric filters by
     * [classifyFilter] rank, luminance filters, then red broadband filters. Duplicates are dropped.
     */
    fun orderedFilterNames(filters: List<FilterDefinition>): List<String> {
        val photometric = filters
            .filter { it.role == FilterRole.PHOTOMETRIC }
        // distinct() keeps first occurrences, so red photometric names stay at the front even
        // though they reappear in the ranked group. The sort is stable, so names with the same
        // rank keep their input order.
        return listOf(
            photometric.filter { isRedFilter(it.name) },
            photometric.sortedWith(compareBy { classifyFilter(it.name) }),
            filters.filter { it.role == FilterRole.LUMINANCE },
            filters.filter { it.role == FilterRole.BROADBAND && isRedFilter(it.name) },
        )
            .flatten()
            .map { it.name }
            .distinct()
    }

    /**
     * The first candidate of [orderedFilterNames], together with the full list.
     */
    fun resolve(filters: List<FilterDefinition>): Resolution {
        // With no matching filters, filter is null and candidates is empty.
        val ordered = orderedFilterNames(filters)
        return Resolution(ordered.firstOrNull(), ordered)
    }
}
