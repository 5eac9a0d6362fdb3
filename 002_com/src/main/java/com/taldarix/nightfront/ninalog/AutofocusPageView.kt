package com.taldarix.nightfront.ninalog

/** Everything the autofocus page shows, in one value; all text and tables are pre-built. */
data class AutofocusPageView(
    val emptyText: String?,
    val switchesEmptyText: String?,
    val autofocus: AutofocusSectionView?,
    val startupAutofocus: String?,
    val offsetReductions: List<ReductionRecommendation>,
    val offsetsPanel: FilterOffsetsPanelView?,
    val offsetsEmptyText: String?,
)
