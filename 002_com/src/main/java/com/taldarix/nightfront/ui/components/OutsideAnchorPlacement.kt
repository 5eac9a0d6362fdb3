/*
 * Supplies a tooltip placement that positions the popup from the hovered x coordinate rather than
 * from the anchor's centre. The composable method turns a 4 dp gap into pixels and remembers a
 * position provider for the current cursor. At layout time, that provider converts the cursor x
 * into window coordinates and hands the placement to tooltipOffset together with that gap.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/**
 * Places a tooltip outside the anchor's bounds, horizontally at the
 * hovered x coordinate inside the anchor.
 */
@OptIn(ExperimentalFoundationApi::class)
internal object OutsideAnchorPlacement : TooltipPlacement {
    @Composable
    override fun positionProvider(cursorPosition: Offset): PopupPositionProvider {
        val density = LocalDensity.current
        // The gap is rounded to whole pixels at the current density, e.g. 4 dp at density 2.5
        // gives 10 px.
        val offsetPx = with(density) { 4.dp.roundToPx() }
        // Keyed on both cursor and gap, so a new provider is built only when the hover point or
        // the density changes; otherwise the same instance survives recomposition.
        return remember(cursorPosition, offsetPx) {
            PositionProvider(cursorPosition = cursorPosition, offsetPx = offsetPx)
        }
    }

    private class PositionProvider(
        private val cursorPosition: Offset,
        private val offsetPx: Int,
    ) : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect,
            windowSize: IntSize,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize,
        ): IntOffset {
            // The cursor x is taken as relative to the anchor, so adding the anchor's left edge
            // gives a window x; e.g. left 120 and cursor 35.6 give 120 + 36 = 156.
            val mouseX = anchorBounds.left + cursorPosition.x.roundToInt()
            return tooltipOffset(
                anchorBounds = anchorBounds,
                preferredX = mouseX,
                windowSize = windowSize,
                popupContentSize = popupContentSize,
                gap = offsetPx,
            )
        }
    }
}
