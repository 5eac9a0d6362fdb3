/*
 * Draws one lazy-list row for a planned target and wires its clicks to a shared selected-index
 * state and a mutable copies list. The name is read from items, but Duplicate and Remove act on
 * copies, so both lists need matching positions for an index to mean the same target. The
 * selection state is read to choose the highlight and written by tap, duplicate and remove, so
 * changing it recomposes the affected rows.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.copyPlan
import com.taldarix.nightfront.ui.PlannedTarget
import com.taldarix.nightfront.ui.components.HoverTip

// One row of the exposure-template list: the selected row is highlighted,
// tapping a row selects it, and Duplicate / Remove act on that template.
// A divider follows every row.
class TemplateItemRow(
	private val items: List<PlannedTarget>,
	private val selected: MutableState<Int>,
	private val copies: SnapshotStateList<PlannedTarget>
) : @Composable (LazyItemScope, Int) -> Unit {
@Composable
	private fun composeRow(scope: LazyItemScope, index: Int) {
		// Throws IndexOutOfBoundsException unless index is below items.size.
		val item = items[index]
		// Read during composition, so a change to selected redraws this row's highlight.
		val active = index == selected.value
		Row(
			modifier = Modifier.fillMaxWidth()
				.background(
					if (active) MaterialTheme.colorScheme.primaryContainer
					else Color.Unspecified
				)
				.clickable {
					selected.value = index
				}
				.padding(horizontal = 8.dp, vertical = 6.dp),
			horizontalArrangement = Arrangement.SpaceBetween,
			verticalAlignment = Alignment.CenterVertically
		) {
			// A blank or whitespace-only name shows as "(unnamed)".
			Text(
				text = item.name.ifBlank { "(unnamed)" },
				style = MaterialTheme.typography.bodyMedium
			)
			Row(verticalAlignment = Alignment.CenterVertically) {
				HoverTip("Duplicate") {
					// Whatever index copyPlan returns becomes the new selection.
					TextButton(onClick = {
						selected.value = copyPlan(copies, index)
					}, contentPadding = PaddingValues(0.dp)) {
						Icon(Icons.Filled.ContentCopy, null)
					}
				}
				HoverTip("Remove") {
					// After removal, a selection at or past the end moves to the last index. For
					// example, with size 3 and selection 2, removing index 0 gives size 2 and
					// selection 1, and removing the only entry gives -1. A selection below the new
					// size stays as it is, even when it now points at a different entry.
					TextButton(onClick = {
						copies.removeAt(index)
						if (selected.value >= copies.size) selected.value = copies.size - 1
					}, contentPadding = PaddingValues(0.dp)) {
						Icon(Icons.Filled.Delete, null)
					}
				}
			}
		}
		HorizontalDivider()
	}

	/**
	 * The scope argument is passed on to composeRow, which does not use it.
	 */
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		return this.composeRow(scope, index)
	}
}
