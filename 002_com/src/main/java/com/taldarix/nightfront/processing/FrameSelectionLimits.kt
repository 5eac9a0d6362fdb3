package com.taldarix.nightfront.processing

/**
 * Replace every stored limit for [source] whose filter is in [names]
 * (ignoring case) with [replacements]; limits for all other filters, and
 * for other sources, are untouched.
 */
fun replaceFrameLimits(
    current: List<FrameSelectionLimit>,
    replacements: List<FrameSelectionLimit>,
    source: PixelSource,
    names: Set<String>,
): List<FrameSelectionLimit> {
    // Names are lowercased once so that the filter check below ignores case. Names differing only
    // in case collapse into one entry.
    val lowered = names.mapTo(LinkedHashSet()) { it.lowercase() }
    // Only limits that match both this source and a listed filter are dropped.
    val kept = current.filterNot { it.pixelSource == source.id && it.filter.lowercase() in lowered }
    // Replacements are appended after the kept limits, so the stored order changes. They are not
    // checked against the source or the names.
    return kept + replacements
}

/**
 * The criteria stored for one filter group and image source, or an empty
 * (reject-nothing) criteria when none are stored.
 */
fun findCriteria(
    limits: List<FrameSelectionLimit>,
    name: String?,
    source: PixelSource,
): FrameSelectionCriteria {
    // A null name is looked up the same way as a stored filter with no name.
    val wanted = name.orEmpty()
    // If several limits match, the first stored one wins.
    return limits.firstOrNull { it.pixelSource == source.id && it.filter.equals(wanted, ignoreCase = true) }
        ?.criteria ?: FrameSelectionCriteria()
}

/**
 * One clause per group, in sorted order, describing the criteria stored
 * for it.
 */
fun describeGroups(
    groups: Collection<String>,
    limits: List<FrameSelectionLimit>,
    source: PixelSource,
): String {
    fun describe(group: String): String {
        val criteria = findCriteria(limits, group, source)
        // Criteria with no criterion set are reported as never reviewed, not as a list of empty
        // clauses.
        if (!criteria.hasAnyCriterion()) return "$group: never reviewed, nothing rejected"
        val clauses = buildList {
            if (criteria.rejectUnmeasurable) add("reject unfitted frames")
            FrameStatistic.entries.forEach { statistic ->
                val limit = BreachDetector.threshold(statistic, criteria) ?: return@forEach
                val word = if (BreachDetector.lowerIsBetter(statistic)) "at most" else "at least"
                add("${statistic.label} $word ${BreachDetector.formatValue(statistic, limit)}")
            }
        }
        return "$group: ${clauses.joinToString(", ")}"
    }
    // Groups are sorted, so the text does not depend on the collection's order.
    return groups.sorted().joinToString(" · ") { describe(it) }
}
