/*
 * Bundles ready-to-render overhead insight sections into one immutable value; both note strings
 * are nullable.
 */
package com.taldarix.nightfront.ninalog

data class OverheadInsightsView(
    val badges: List<SettingBadge>,
    val predictionError: PredictionErrorView,
    val recency: RecencyView,
    val changePoints: List<ChangePointView>,
    val olderChangePoints: Int,
    val recommendations: TableView,
    val discardNote: String?,
    val ledgerNote: String?,
)
