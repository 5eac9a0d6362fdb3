package com.taldarix.nightfront.ninalog

/**
 * The display-ready filter-offsets panel: a title and the per-filter lines.
 */
data class FilterOffsetsPanelView(
    val title: String,
    val lines: List<String>,
)
