package com.taldarix.nightfront.ui.components

/** One row of the chart, with its height. */
sealed interface RowItem {
    /**
     * Sealed, so every row kind is declared in this package and a when over RowItem can be
     * exhaustive.
     */
    val height: Float
}
