/*
 * Draws an up-arrow toggle through renderHorizonToggle, passing enabled as false for index 0 and
 * true above it, with a MoveUpAction built from the same arguments as its click handler.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import com.taldarix.nightfront.ui.FilterState

@Composable
internal fun MoveUpButton(
    index: Int,
        focusManager: FocusManager,
        filters: SnapshotStateList<FilterState>,
        selected: MutableState<Int>
) {
        // The MoveUpAction is built anew on each recomposition rather than remembered.
        renderHorizonToggle(
            label = "↑",
            enabled = index > 0,
            onClick = MoveUpAction(
                index = index,
                focusManager = focusManager,
                filters = filters,
                selected = selected
            )
        )
    }
