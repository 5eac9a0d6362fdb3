package com.taldarix.nightfront.ninalog

/** The reductions overview: its entries, and a text for when there are none. */
data class ReductionsOverview(
    val entries: List<ReductionEntry>,
    val emptyText: String?,
)
