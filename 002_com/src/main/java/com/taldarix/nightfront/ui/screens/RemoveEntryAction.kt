package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldarix.nightfront.ui.PlannedMosaic

// Removes one entry. If the selection then points past the end it
// moves to the last remaining entry (-1 once the list is empty).
internal class RemoveEntryAction(
	private val items: SnapshotStateList<PlannedMosaic>,
	private val index: Int,
	private val selected: MutableState<Int>
) : () -> Unit {
	private fun removeEntry() {
		// Throws if index is out of range.
		items.removeAt(index)
		// Removing an entry before the selected one leaves the value unchanged, so the selection
		// moves to the following entry.
		if (selected.value >= items.size) selected.value = items.size - 1
	}

	override fun invoke() {
		return this.removeEntry()
	}
}
