package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.help.metricHelp

@Composable
private fun ResultsHeaderRow(
    sort: DiagnosticColumn,
    onSort: (DiagnosticColumn) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderCell("Object", 2.4f, "The object's catalog name")
        HeaderCell("Type", 1f, "What kind of object this is, as the catalog classifies it")
        SortHeaderCell(DiagnosticColumn.Score, sort, onSort, 0.7f)
        SortHeaderCell(DiagnosticColumn.Hours, sort, onSort, 0.7f)
        SortHeaderCell(DiagnosticColumn.Framing, sort, onSort, 0.6f)
        HeaderCell("Grid", 0.6f, "Mosaic that framing used: 1 for a single frame, otherwise columns \u00d7 rows")
        SortHeaderCell(DiagnosticColumn.Detectability, sort, onSort, 0.6f)
        SortHeaderCell(DiagnosticColumn.Size, sort, onSort, 0.7f)
        SortHeaderCell(DiagnosticColumn.Magnitude, sort, onSort, 0.6f)
        HeaderCell("Flags", 1.1f, "size? no size catalogued \u00b7 shape? one axis known \u00b7 sb~ brightness derived")
        SortHeaderCell(DiagnosticColumn.Companions, sort, onSort, 1.4f)
        // Weights are relative: with this spacer they total 13.7, so Object gets 2.4/13.7 ≈ 17.5%
        // of the width left after the 6dp gaps. Changing any weight resizes every column.
        Spacer(Modifier.weight(3.3f))
    }
}

@Composable
private fun RowScope.HeaderCell(
    text: String,
    weight: Float,
    tooltip: String,
) =
    ColumnHeaderContent(tooltip, Modifier.weight(weight)) {
        // This one-argument call resolves to another HeaderCell overload, not to this function.
        HeaderCell(text)
    }

/**
 * A sortable metric column header; its tooltip comes from [metricHelp].
 */
@Composable
private fun RowScope.SortHeaderCell(
    column: DiagnosticColumn,
    active: DiagnosticColumn,
    onSort: (DiagnosticColumn) -> Unit,
    weight: Float,
) =
    ColumnHeaderContent(metricHelp(column), Modifier.weight(weight)) {
        // The differing argument order selects another SortHeaderCell overload, so this is not
        // recursion.
        SortHeaderCell(onSort, column, active)
    }
