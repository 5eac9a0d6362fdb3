/*
 * Draws one slot of a filter list inside a lazy list: its number, a horizon label from the note,
 * the filter's name and type, then move-up, move-down and remove controls. The row reads from
 * filters, while the controls receive filtersState. The row click and all three controls share one
 * selectedIndex, so every row this renderer draws reads and writes the same selection.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.FilterState
import com.taldarix.nightfront.ui.components.HoverTip

class FilterSlotRenderer(
    private val filters: List<FilterState>,
    private val focusManager: FocusManager,
    private val selectedIndex: MutableState<Int>,
    private val filtersState: SnapshotStateList<FilterState>
) {
    /**
     * An extension on LazyItemScope, so it can only be called inside a lazy list item block; index
     * must be a valid position in filters or the lookup below throws.
     */
    @Composable
    fun LazyItemScope.renderSlot(index: Int) {
        val filterState = filters[index]
        // Reading selectedIndex.value here subscribes the row to that state, so a selection change
        // recomposes it and swaps the background between primaryContainer and transparent.
        val selected = index == selectedIndex.value
        val rowColor = if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            Color.Transparent
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(rowColor)
                .clickable(
                    onClick = remember(focusManager, index) {
                        ClearTextAction(focusManager, index, selectedIndex)
                    }
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 18dp width keeps the number column the same size in each row, so the
                // names line up.
                Text(
                    text = index.toString(),
                    modifier = Modifier.width(18.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                renderHorizonLabel(filterState.note)
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = filterState.name.ifBlank { "(unnamed)" },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = filterState.filter.name.lowercase().replaceFirstChar {
                            it.uppercase()
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HoverTip("Move one slot; renumbers the filter-wheel positions") {
                    // The three controls take the same values in different argument orders, so
                    // keep each call's order when editing.
                    MoveUpButton(index, focusManager, filtersState, selectedIndex)
                }
                HoverTip("Move one slot; renumbers the filter-wheel positions") {
                    FilterMoveDownContent(index, filtersState, focusManager, selectedIndex)
                }
                HoverTip("Remove") {
                    FilterDeleteButton(focusManager, filtersState, index, selectedIndex)
                }
            }
        }
        // The divider sits after the outer Row, so one follows every slot, including the last.
        HorizontalDivider()
    }
}
