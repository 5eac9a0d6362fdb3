package com.taldarix.nightfront.ninalog

/**
 * The inventory in display terms: its [table] and the [notes] for that section.
 */
data class InventorySectionView(
    val table: TableView,
    val notes: List<String>,
)
