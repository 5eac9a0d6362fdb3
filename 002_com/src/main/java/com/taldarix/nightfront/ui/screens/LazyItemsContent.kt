package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.taldarix.nightfront.processing.ResolvedMaster
import com.taldarix.nightfront.ui.BlinkReviewer

/**
 * Item content of the masters list: renders the row for the master at an index,
 * marked selected when its id is in [selected].
 */
internal class LazyItemsContent(
    private val items: List<ResolvedMaster>,
    private val reviewer: BlinkReviewer,
    private val selected: Set<String>,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // Index must lie within items, or this throws IndexOutOfBoundsException.
        val master = items[index]
        // Selection matches on target id, so masters sharing a target id are all shown selected.
        ProcessingRow(
            master = master,
            reviewer = reviewer,
            isSelected = master.target.id in selected,
        )
    }
}
