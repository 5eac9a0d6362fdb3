package com.taldarix.nightfront.ninalog

/**
 * The filter-offsets card report: the reference filter, the per-filter
 * committed offsets, and counts of unlanded commits and other profiles.
 */
data class FilterOffsetsReport(
    val referenceFilter: String?,
    val filters: List<CommittedFilterOffset>,
    val unlandedCommits: Int,
    val otherProfiles: Int,
) {
    /**
     * True when there is at least one filter and every filter has a
     * [CommittedFilterOffset.committedSteps].
     */
    val allFiltersResolved: Boolean
        get() = filters.isNotEmpty() && filters.all { it.committedSteps != null }
}
