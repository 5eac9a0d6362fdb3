package com.taldarix.nightfront.ninalog

/**
 * One body row of a table: the cells in column order plus how the UI should style it,
 * an optional [note], and an optional [apply] action with its [applyLabel].
 */
data class TableRowView(
    val cells: List<String>,
    val style: RowStyle = RowStyle.NORMAL,
    val note: String? = null,
    val apply: OverheadSetting? = null,
    val applyLabel: String? = null,
)
