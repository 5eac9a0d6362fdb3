package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.SortColumn
import com.taldarix.nightfront.ui.TransitSortState
import com.taldarix.nightfront.ui.TripDetails
import com.taldarix.nightfront.ui.WarningNotice
import com.taldarix.nightfront.ui.sky.ReservationActions

@Composable
private fun TransitFilterCheckboxContent(
    onCheckedChange: (Boolean) -> Unit,
    checked: Boolean,
    label: String,
) {
    // The whole row toggles the checkbox, not only the box itself.
    Row(
        modifier = Modifier.clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(text = label, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun WarningFixButton(
    draft: MutableState<AnalysisState>,
    state: AnalysisState,
    replacement: String,
    notice: WarningNotice,
) {
    TextButton(onClick = { draft.value = state.copy(replacement) }) {
        Text(notice.label)
    }
}

@Composable
private fun SubmitButton(
    error: MutableState<String?>,
    actions: ReservationActions,
    target: String,
    onSubmitted: () -> Unit,
) {
    TextButton(
        onClick = {
            error.value = actions.submit(target)
            // Only continue when the actions reported no error.
            if (error.value == null) {
                onSubmitted()
            }
        },
    ) {
        Text("Submit")
    }
}

@Composable
private fun BoxWithConstraintsScope.TransitTableBody(
    onContextMenu: (String, Offset) -> Unit,
    sortState: TransitSortState,
    onSortChange: (SortColumn) -> Unit,
    trips: List<TripDetails>,
    selectedTripId: String,
    onSelect: (TripDetails) -> Unit,
    expandedContent: @Composable LazyItemScope.(TripDetails) -> Unit,
) {
    // Columns are picked once from the available width and shared by the header and every row, so
    // they stay aligned.
    val columns = TransitColumns.forWidth(maxWidth)
    Column {
        TransitTableHeader(columns, onContextMenu, sortState, onSortChange)
        val listState = rememberLazyListState()
        // Runs again whenever the sort state changes.
        LaunchedEffect(sortState) {
            // After a re-sort the list would keep its old scroll offset, so it jumps back to the
            // first row of the new order.
            listState.scrollToItem(0)
        }
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            state = listState,
        ) {
            // Keying by id keeps each row's state with its trip when the order changes; ids must
            // be unique, since LazyColumn rejects duplicate keys.
            itemsIndexed(items = trips, key = { _, trip -> trip.id }) { _, trip ->
                TransitRow(trip, columns, trip.id == selectedTripId, { onSelect(trip) }, onContextMenu)
                // Rendered inside the same item so it moves with its trip's row.
                expandedContent(trip)
            }
        }
    }
}
