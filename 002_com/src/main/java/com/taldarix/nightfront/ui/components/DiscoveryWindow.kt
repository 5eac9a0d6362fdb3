package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.Month

@Composable
private fun MonthPicker(
    selected: Set<Month>,
    today: LocalDate,
    onChange: (Set<Month>) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "Months", style = MaterialTheme.typography.labelLarge)
        // Month.entries yields all twelve months from JANUARY to DECEMBER, so chips always appear
        // in calendar order.
        Month.entries.forEach { month ->
            val isCurrent = month == today.month
            val active = month in selected
            // Keyed on selected too, so the lambda is rebuilt when the selection changes instead
            // of passing toggleMonth the set captured at first composition.
            val toggle = remember(month, selected, onChange) {
                { toggleMonth(onChange, selected, month) }
            }
            FilterChip(
                selected = active,
                onClick = toggle,
                label = { MonthLabel(month, isCurrent) },
            )
        }
        // Depends only on onChange, so this lambda survives selection changes.
        val selectAll = remember(onChange) { { selectAllMonths(onChange) } }
        TextButton(
            onClick = selectAll,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
            content = { Text("All") },
        )
        val selectNone = remember(onChange) { { clearMonths(onChange) } }
        TextButton(
            onClick = selectNone,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
            content = { Text("None") },
        )
    }
}

/**
 * Single choice: a chip is active when its option equals selected, so equal options all show as
 * active.
 */
@Composable
private fun <T> LabelledChips(
    label: String,
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    render: (T) -> String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, style = MaterialTheme.typography.labelLarge)
        options.forEach { option ->
            val active = option == selected
            // Each chip keeps its own callback until option or onSelect changes.
            val select = remember(option, onSelect) { { onSelect(option) } }
            FilterChip(
                selected = active,
                onClick = select,
                label = { Text(render(option)) },
            )
        }
    }
}
