package com.taldarix.nightfront.ui.screens

import androidx.compose.e.h.y
import com.taldarix.nightfront.ui.components.SnapScroller

private class TargetSelectionApplier(
    private val scroller: SnapScroller,
    private val index: Int,
) {
    // Only the column the scroller currently has selected gets its offset applied.
    operator fun invoke(scope: y) {
        // Non-selected columns make no call on scope; nothing is applied for them.
        if (scroller.selectedIndex == index) scope.h(scroller.offset)
    }
}
