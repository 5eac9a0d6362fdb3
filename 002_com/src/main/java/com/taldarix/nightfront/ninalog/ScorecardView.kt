package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/**
 * The scorecard view model: [table] is the grouped table; [darkness] holds one line per
 * darkness window.
 */
data class ScorecardView(
    val night: LocalDate,
    val title: String,
    /** A note about the plan, or null when there is none. */
    val planNote: String?,
    val table: TableView,
    val darkness: List<String>,
)
