package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.TripDetails

/**
 * Column layout for the candidates table: layout policy, not a renderer.
 *
 * Decides which toggleable columns fit the available width and collects the values of the columns
 * hidden at the current width for the expandable detail row.
 */
object ColumnLayout {
    // Order columns drop out at a narrow width.
    private val columnOrder = listOf(
        TableColumn.Ingress, TableColumn.Egress, TableColumn.Depth, TableColumn.HostV,
        TableColumn.Priority, TableColumn.MaxAlt, TableColumn.Mid, TableColumn.Observable,
    )

    // Total width for the given toggleable columns: three always-shown columns plus the toggled ones,
    // the spacing between them, the table padding on both sides, two fixed widths, a 120 allowance
    // and the widths of the toggled columns.
    fun totalWidth(columns: Set<TableColumn>): Float {
        // Three fixed columns plus the toggled ones; for example, two toggled columns give 5
        // columns and 4 spacings.
        val columnCount = 3 + columns.size
        return 2 * tablePadding + (columnCount - 1) * columnSpacing + leadingColumnWidth + trailingColumnWidth + 120f +
            columns.sumOf { it.width.value.toDouble() }.toFloat()
    }

    // Columns to show at the given table width: starting from all of them, columns drop out in
    // columnOrder until the table fits.
    fun sunColumns(availableWidth: Float): Set<TableColumn> =
        TableColumn.entries.toMutableSet().also { columns ->
            for (column in columnOrder) {
                // The fit is checked before each removal, so a width that already fits keeps every
                // column. If nothing fits, all eight are removed and the set ends empty.
                if (totalWidth(columns) <= availableWidth) break
                columns.remove(column)
            }
        }

    // Rows for the expandable detail: only the columns hidden at the current width.
    fun buildSummaryRows(ea: TripDetails, columns: Set<TableColumn>): List<Pair<String, String>> =
        buildList {
            // Ingress, Mid, Egress and HostV never produce a row, even when they are hidden.
            if (TableColumn.Observable !in columns) add("Observable" to ea.description)
            if (TableColumn.MaxAlt !in columns) add("Max alt" to ea.endTime)
            if (TableColumn.Depth !in columns) add("Depth" to ea.notes)
            if (TableColumn.Priority !in columns) add("ExoClock" to ea.location)
        }
}
