/*
 * Tests MoveUpAction, which swaps a filter with the one above it in the wheel list and moves the
 * selected index along with it.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.ui.FilterState
import kotlin.test.Test
import kotlin.test.assertEquals

class FilterWheelOrderTest {
    @Test
    fun `the up arrow moves a filter one slot up and keeps it selected`() {
        // The action takes a FocusManager, so this one does nothing; the test checks only the list
        // and the selection.
        val focus = object : FocusManager {
            override fun clearFocus(force: Boolean) {}
            override fun moveFocus(focusDirection: FocusDirection) = false
        }
        val filters = mutableStateListOf(FilterState("L", FilterRole.LUMINANCE, null), FilterState("Ha", FilterRole.NARROWBAND, "#FF0000"))
        val selected = mutableStateOf(1)
        // Moving index 1 up swaps L and Ha, and the selection goes from 1 to 0.
        MoveUpAction(1, focus, filters, selected).invoke()
        assertEquals(listOf("Ha", "L"), filters.map { it.name })
        assertEquals(0, selected.value)
    }
}
