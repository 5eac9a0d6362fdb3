package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taldarix.nightfront.ui.TripDetails

// Content of one candidates-list row: the row itself, the extra content of the selected row,
// and a divider. Only the first row gets onExtra.
class TransitCandidateItem(
    private val items: List<TripDetails>,
    private val columns: Set<TableColumn>,
    private val selectedName: String,
    private val onSelect: (TripDetails) -> Unit,
    private val onExtra: ((TripDetails, Set<TableColumn>) -> Unit)?,
    private val extraContent: @Composable ((TripDetails, Set<TableColumn>) -> Unit),
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val row = items[index]
        val isSelected = row.name == selectedName
        // Keyed on onSelect and row, so the same click object is reused until either of them
        // changes.
        val function: () -> Unit = remember(onSelect, row) { TripClickAction(onSelect, row) }
        renderCandidates(
            row,
            columns,
            isSelected,
            function,
            if (index == 0) onExtra else null,
        )
        // Matching is by name, so every row sharing selectedName shows the extra content.
        if (row.name == selectedName) extraContent(row, columns)
        HorizontalDivider()
    }
}
