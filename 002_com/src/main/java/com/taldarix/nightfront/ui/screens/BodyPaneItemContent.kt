package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.taldarix.nightfront.ui.ProjectRow

/**
 * Row content of the result table: renders the row at an index followed by a divider.
 * Only the first row gets [firstRowContent].
 */
internal class BodyPaneItemContent(
    private val rows: List<ProjectRow>,
    private val selected: Set<String>,
    private val highlighted: Boolean,
    private val onRowClick: (String) -> Unit,
    private val firstRowContent: (@Composable () -> Unit)?,
) {
    @Composable
    fun LazyItemScope.renderRow(index: Int) {
        val row = rows[index]
        // Rebuilt only when onRowClick or row changes, so the click action stays the same object
        // across recompositions.
        val onClick = remember(onRowClick, row) { ItemClickAction(onRowClick, row) }
        // Only the row at index 0 gets firstRowContent; every other row gets null.
        resultRow(
            row = row,
            selected = selected,
            highlighted = highlighted,
            onClick = onClick,
            trailing = if (index == 0) firstRowContent else null,
        )
        // Drawn after every row, the last one included.
        HorizontalDivider()
    }
}
