package com.taldarix.nightfront.ninalog

/** The guiding data of all filters, with the number of subs that could not be read. */
data class SubGuidingReport(
    val filters: List<SubGuidingFilter>,
    val notRead: Int,
) {
    val countCharted get() = filters.sumOf { it.charted.size }

    /**
     * Sums each filter's subs; notRead is kept apart and not added.
     */
    val sumSubs get() = filters.sumOf { it.subs }
}
