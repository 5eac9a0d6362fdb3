/*
 * Renders a reorder handle for one target's column, passing the shared scroller and the column
 * index.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.Composable
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.components.ReorderHandle
import com.taldarix.nightfront.ui.components.SnapScroller

private class TargetColumnComposer(
    private val scroller: SnapScroller,
    private val index: Int,
    private val groups: List<List<BookingForm>>,
    private val state: AnalysisState,
    private val target: BookingForm,
) {
    @Composable
    operator fun invoke() {
        // itemCount is the number of groups, not of booking forms; a move hands the new index to
        // placeTarget for this target.
        ReorderHandle(
            scroller = scroller,
            index = index,
            itemCount = groups.size,
            onMove = { i -> state.placeTarget(target, i) },
        )
    }
}
