/*
 * Zero-argument click handler that forwards its fixed index, together with the focus manager,
 * filter list and selection state, to renderHorizonHeader.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import com.taldarix.nightfront.ui.FilterState

private class MoveDownAction(
    private val index: Int,
    private val focusManager: FocusManager,
    private val filters: SnapshotStateList<FilterState>,
    private val selected: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The second position is index + 1, so index 2 passes 2 then 3.
        renderHorizonHeader(focusManager, filters, selected, index, index + 1)
    }
}
