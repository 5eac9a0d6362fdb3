/*
 * Serves as a zero-argument click handler; index and state are fixed at construction, so one
 * instance always selects the same position.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/** Retire le focus puis sélectionne l'index. */
internal class ClearTextAction(
    private val focusManager: FocusManager,
    private val index: Int,
    private val state: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        state.value = index
    }
}
