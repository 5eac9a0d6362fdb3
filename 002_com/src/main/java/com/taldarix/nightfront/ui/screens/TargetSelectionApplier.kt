package com.taldarix.nightfront.ui.screens

import androidx.compose.ui.graphics.GraphicsLayerScope
import com.taldarix.nightfront.ui.components.SnapScroller

internal class TargetSelectionApplier(
    private val scroller: SnapScroller,
    private val index: Int,
) : (GraphicsLayerScope) -> Unit {
    // Only the column the scroller currently has selected gets its offset applied.
    override fun invoke(scope: GraphicsLayerScope) {
        // Non-selected columns make no call on scope; nothing is applied for them.
        if (scroller.selectedIndex == index) scope.translationY = scroller.offset
    }
}
