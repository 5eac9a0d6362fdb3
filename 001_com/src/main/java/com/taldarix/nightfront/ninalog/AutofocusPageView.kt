/*
 * Bundles the Autofocus page's content: optional empty-state texts, the Autofocus section, startup
 * text and offset results.
 */
package com.taldarix.nightfront.ninalog

data class AutofocusPageView(
    val emptyText: String?,
    val switchesEmptyText: String?,
    val autofocus: AutofocusSectionView?,
    val startupAutofocus: String?,
    val offsetReductions: List<AnalysisItem>,
    val offsetsPanel: AnalysisResult?,
    val offsetsEmptyText: String?,
)
