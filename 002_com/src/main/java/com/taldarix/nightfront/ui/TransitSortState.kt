package com.taldarix.nightfront.ui

/** How the transit table is sorted: which column, and whether that order is reversed. */
data class TransitSortState(
    val column: SortColumn,
    val reversed: Boolean = false,
) {
    companion object {
        @JvmField
        var sortCount = 0
    }
}
