/*
 * Wraps a fixed index and a shared selection state as a no-argument callback; each call writes
 * that index into the state unchanged.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState

// Makes the captured index the current selection.
internal class SelectSecondIndexAction(
	private val index: Int,
	private val selected: MutableState<Int>
) : () -> Unit {
	private fun applySecondSelection() {
		selected.value = index
	}

	override fun invoke() {
		return this.applySecondSelection()
	}
}
