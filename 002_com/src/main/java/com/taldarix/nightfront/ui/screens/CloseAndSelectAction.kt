/*
 * A callable click handler that first clears focus, then writes its fixed index into the shared
 * selection state.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class CloseAndSelectAction(
    private val focusManager: FocusManager,
    private val index: Int,
    private val selectedIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        selectedIndex.value = index
    }
}
