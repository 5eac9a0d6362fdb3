package com.taldarix.nightfront.ninalog

/** The reductions overview: its entries, and a text for when there are none. */
data class ReductionsOverview(
    val entries: List<ReductionEntry>,
    val emptyText: String?,
) {
    companion object {
        /** The per-file overheads' reductions, or why there are none. */
        fun forOverheads(model: OverheadDialogModel?): ReductionsOverview = when {
            model == null -> ReductionsOverview(emptyList(), "These come from an analysis of the log files: press Analyze at the top of the page.")
            model.reductions.isEmpty() -> ReductionsOverview(emptyList(), "No rule fired on these logs.")
            else -> ReductionsOverview(model.reductions.map { ReductionEntry.Full(it) }, null)
        }
    }
}
