package com.taldarix.nightfront.ninalog

/**
 * A presentation-ready table.
 *
 * @property columns visible columns in display order.
 * @property rows body rows in display order, each carrying its style.
 */
data class TableView(
    val columns: List<TableColumn>,
    val rows: List<TableRowView>,
) {
    /** One header text per column, in display order. */
    val headers: List<String>
        get() = columns.map { it.label }
}
