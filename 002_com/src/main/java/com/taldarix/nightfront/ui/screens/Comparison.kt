package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.FilterState
import com.taldarix.nightfront.ui.components.parseHexColor

@Composable
internal fun FilterMoveDownContent(
    index: Int,
    list: SnapshotStateList<FilterState>,
    selection: FocusManager,
    selected: MutableState<Int>,
) {
    renderHorizonToggle(
        "↓",
        index < list.lastIndex,
        {
            // Moves the filter one place down and keeps it selected.
            selection.clearFocus()
            // removeAt returns the moved filter, and inserting it at index + 1 of the
            // shortened list puts it one place lower, e.g. [A, B, C] at index 0 gives [B, A,
            // C].
            list.add(index + 1, list.removeAt(index))
            setHorizonRange(selected, index + 1)
        },
    )
}

class IndexedItemLookup2<E>(private val list: List<E>) : (Int) -> Any? {
    // Touches the item at the index and always yields null.
    fun getItem(index: Int): E? {
        // An index outside the list still throws IndexOutOfBoundsException here.
        val v = list[index]
        return null
    }

    override fun invoke(index: Int): Any? = getItem(index)
}

@Composable
internal fun FilterDeleteButton(
    selection: FocusManager,
    list: SnapshotStateList<FilterState>,
    index: Int,
    selected: MutableState<Int>,
) {
    // The click handler is remembered and rebuilt only when its inputs change.
    val block = remember(selection, list, index) {
        {
            selection.clearFocus()
            list.removeAt(index)
            // Deleting at or after the selection's end pulls it back to the new last
            // index; an emptied list gives -1.
            if (getHorizonRange(selected) >= list.size) {
                setHorizonRange(selected, list.size - 1)
            }
        }
    }
    TextButton(block, contentPadding = PaddingValues(0.dp), content = ImagingSystemComposables.crossIconButtonLambda)
}

/** The selected filter slot's index. */
internal fun getHorizonRange(selected: MutableState<Int>): Int = selected.value

internal fun setHorizonRange(selected: MutableState<Int>, index: Int) {
    selected.value = index
}

/** A small text button for one of a filter row's actions. */
@Composable
internal fun renderHorizonToggle(label: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick, enabled = enabled, contentPadding = PaddingValues(0.dp)) {
        Text(label)
    }
}

/**
 * Moves the filter at [from] to [to], clearing the focus first so no field keeps editing the
 * moved row, and keeps the moved filter selected.
 */
internal fun renderHorizonHeader(
    focusManager: FocusManager,
    filters: SnapshotStateList<FilterState>,
    selected: MutableState<Int>,
    from: Int,
    to: Int,
) {
    focusManager.clearFocus()
    filters.add(to, filters.removeAt(from))
    setHorizonRange(selected, to)
}

/** A filter row's colour swatch from its "#RRGGBB" [colorHex]; an empty slot of the same size without one. */
@Composable
internal fun renderHorizonLabel(colorHex: String?) {
    Box(Modifier.size(12.dp).background(parseHexColor(colorHex) ?: Color.Transparent, CircleShape))
}
