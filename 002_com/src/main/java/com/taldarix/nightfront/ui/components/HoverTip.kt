package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** True when the caller passed a modifier other than the bare `Modifier`. */
fun Modifier.isCustomModifier(): Boolean = this != Modifier

/**
 * Shows `text` in a tooltip while `content` is hovered.
 *
 * A null or blank `text` shows `content` alone; it is wrapped in a `Box`
 * only when a custom `modifier` was passed, so that the modifier still
 * applies.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HoverTip(
    text: String?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    if (text.isNullOrBlank()) {
        if (modifier.isCustomModifier()) {
            Box(modifier) { content() }
        } else {
            content()
        }
        return
    }

    TooltipArea(
        tooltip = {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceVariant,
                shadowElevation = 4.dp,
            ) {
                // The 420dp width cap makes long text wrap instead of widening the popup.
                Text(
                    text = text,
                    modifier = Modifier.widthIn(max = 420.dp).padding(10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        modifier = modifier,
        delayMillis = 350,
        tooltipPlacement = OutsideAnchorPlacement,
        content = content,
    )
}

/** [HoverTip] under the name the sky and mosaic screens call it by. */
@Composable
fun InfoTip(text: String?, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    HoverTip(text, modifier, content)

/**
 * Places a popup `gap` pixels below the anchor, or above it when it only
 * fits there; when it fits on neither side, the side with more room wins
 * (below on a tie). The x position is kept inside the window.
 */
fun tooltipOffset(
    anchorBounds: IntRect,
    preferredX: Int,
    windowSize: IntSize,
    popupContentSize: IntSize,
    gap: Int,
): IntOffset {
    val belowY = anchorBounds.bottom + gap
    val aboveY = anchorBounds.top - gap - popupContentSize.height
    val spaceBelow = windowSize.height - belowY
    // Measured from the window top, so a popup placed at aboveY starts on screen only when it fits
    // here.
    val spaceAbove = anchorBounds.top - gap

    val y =
        when {
            popupContentSize.height <= spaceBelow -> belowY
            popupContentSize.height <= spaceAbove -> aboveY
            // Neither side fits, so the popup overhangs. E.g. top 100, bottom 120, gap 8, window
            // 600, popup 500: room 472 below, 92 above, placed below at 128.
            spaceBelow >= spaceAbove -> belowY
            else -> aboveY
        }

    // Clamping to the right edge runs first, so a popup wider than the window lands at x = 0. E.g.
    // width 800, popup 300, preferredX 600 gives 500.
    val x = preferredX.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)

    return IntOffset(x, y)
}
