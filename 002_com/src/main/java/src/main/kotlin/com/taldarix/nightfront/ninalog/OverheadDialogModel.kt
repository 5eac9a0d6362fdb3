package com.taldarix.nightfront.ninalog

/**
 * Pure-data result of one overhead-dialog analysis.
 *
 * Cell strings are pre-formatted plain text.
 */
data class OverheadDialogModel(
    /** Summary lines. */
    val summary: List<String>,
    /** Settings table. */
    val settings: TableView,
    /** Slew cell table. */
    val slewCells: TableView,
    /** Description of the startup autofocus. */
    val startupAutofocus: String,
    /** Autofocus section. */
    val autofocus: AutofocusSectionView,
    /** Inventory section. */
    val inventory: InventorySectionView,
    /** Centring lines. */
    val centring: List<String>,
    /** Offset reductions. */
    val reductions: List<ReductionRecommendation>,
    /** Scorecards. */
    val scorecards: List<ScorecardView>,
    /** Dither settle lines. */
    val ditherSettle: List<String>,
)
