package com.taldarix.nightfront.ui.components

/** A label row. */
class LabelItem(val label: String) : RowItem {
    /**
     * Label rows are a fixed 20, a quarter of a chart row.
     */
    override val height = 20f
}
