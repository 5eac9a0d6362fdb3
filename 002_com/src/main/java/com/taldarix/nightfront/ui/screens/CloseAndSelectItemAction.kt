package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import com.taldarix.nightfront.ui.copyTarget
import com.taldarix.nightfront.ui.MoonProfileDraft

internal class CloseAndSelectItemAction(
    private val focusManager: FocusManager,
    private val list: SnapshotStateList<MoonProfileDraft>,
    private val index: Int,
    private val selectedIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        // Selects the index that copyTarget returns for list and index, rather than
        // index directly.
        selectedIndex.value = copyTarget(list, index)
    }
}
