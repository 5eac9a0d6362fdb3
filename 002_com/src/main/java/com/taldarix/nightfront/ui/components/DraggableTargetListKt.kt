/*
 * Supplies the drag-to-reorder pieces of a list: pure functions that turn row geometry into a drop
 * position, a remembered SnapScroller sized from row and divider dimensions, a handle that feeds
 * drag and nudge gestures into that scroller and reports moves through onMove, and a modifier that
 * draws the drop line. The handle and the modifier share one scroller: the handle writes the
 * selection and offset, and the modifier reads resolvedTarget on each draw. A drag runs
 * selectItem, then adjustOffset per move, then getPendingTarget on release or reset on cancel.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

private val HandlePadding = Dp(24f)
private val RowHeight = Dp(56f)
private val DividerThickness = Dp(1f)

/**
 * Computes the drop index for a dragged item based on its visual center.
 *
 * Starting from the first row's index, every other row whose center lies
 * before the dragged item's center moves the drop index one further.
 */
fun findDropIndex(
    draggedIndex: Int,
    rowBounds: List<RowBounds>,
    dragOffset: Float,
): Int? {
    // Returns null when the dragged index has no bounds, which includes an empty list, so the
    // first() call below always finds an element.
    val dragged = rowBounds.find { it.index == draggedIndex } ?: return null
    // Center of the dragged row shifted by the accumulated drag; offset 56, size 56 and dragOffset
    // 60 give 56 + 28 + 60 = 144.
    val draggedCenter = dragged.offset + dragged.size / 2f + dragOffset
    val firstRow = rowBounds.first()
    // Counting starts at the first listed row's index, so the result is an absolute index.
    // Continuing the example with rows 0 to 3 of size 56 and row 1 dragged, centers 28 and 140 lie
    // before 144 and 196 does not, giving 0 + 2 = 2.
    var dropIndex = firstRow.index
    for (row in rowBounds) {
        if (row.index != draggedIndex) {
            val rowCenter = row.offset + row.size / 2f
            if (rowCenter < draggedCenter) {
                dropIndex = dropIndex + 1
            }
        }
    }
    return dropIndex
}

/**
 * Maps a row slot in the "items without dragged item" sequence back to the
 * actual item index. Slots before [draggedIndex] map directly; slots at or
 * after it shift up by one.
 */
fun skipDraggedIndex(draggedIndex: Int, index: Int): Int? =
    when {
        // The dragged item maps to null; for draggedIndex 2, index 1 stays 1 and index 3 becomes
        // 4.
        index == draggedIndex -> null
        index < draggedIndex -> index
        else -> index + 1
    }

@Composable
fun rememberReorderState(listState: LazyListState): SnapScroller {
    val density = LocalDensity.current
    // Keyed on density as well as the list state, so the pixel sizes below are recomputed when
    // density changes.
    return remember(listState, density) {
        with(density) {
            SnapScroller(
                layout = listState,
                edgePadding = RowHeight.toPx(),
                scrollStep = DividerThickness.toPx(),
            )
        }
    }
}

@Composable
fun ReorderHandle(
    scroller: SnapScroller,
    index: Int,
    itemCount: Int,
    onMove: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val gripColor = MaterialTheme.colorScheme.onSurfaceVariant
    // The grip takes the primary color only while the scroller holds this row as its selection.
    val isDragging = scroller.selectedIndex == index
    HoverTip("Drag to set priority for the planners; the GA reads it only to seed", modifier) {
        Column(
            modifier = Modifier.width(HandlePadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Nudges move by one slot; the up arrow is disabled on the first row and the down
            // arrow on the last.
            NudgeButton("▲", index > 0, gripColor) { onMove(index - 1) }
            val gripStyle = MaterialTheme.typography.bodyMedium
            val tint = if (isDragging) MaterialTheme.colorScheme.primary else gripColor
            Text(
                text = "⣿",
                modifier =
                    Modifier.size(Dp(24f), Dp(20f)).pointerInput(index, itemCount) {
                        // On release a move is reported only if the scroller has a pending target;
                        // a cancel resets the scroller instead. Each change is consumed so other
                        // pointer handlers do not also act on it.
                        detectDragGestures(
                            onDragStart = { scroller.selectItem(index) },
                            onDragEnd = {
                                val target = scroller.getPendingTarget()
                                if (target != null) {
                                    onMove(target)
                                }
                            },
                            onDragCancel = { scroller.reset() },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                scroller.adjustOffset(dragAmount.y)
                            },
                        )
                    },
                color = tint,
                textAlign = TextAlign.Center,
                style = gripStyle,
            )
            NudgeButton("▼", index < itemCount - 1, gripColor) { onMove(index + 1) }
        }
    }
}

@Composable
private fun NudgeButton(
    glyph: String,
    enabled: Boolean,
    tint: Color,
    onClick: () -> Unit,
) {
    val style = MaterialTheme.typography.labelSmall
    // Disabled arrows stay in place at quarter opacity, so the handle column keeps its height.
    val glyphColor = if (enabled) tint else tint.copy(alpha = 0.25f)
    Text(
        text = glyph,
        modifier =
            Modifier.size(Dp(24f), Dp(14f))
                .clickable(enabled, onClick = onClick),
        color = glyphColor,
        textAlign = TextAlign.Center,
        style = style,
    )
}

/**
 * Draws a line above this row when it is the drop target, or below the last
 * row when the drop target is past the end of the list.
 */
fun Modifier.applyDragOffset(
    reorder: SnapScroller,
    index: Int,
    itemCount: Int,
    dropIndicatorColor: Color,
): Modifier =
    drawWithContent {
        // Content is drawn first so the indicator lies on top of the row.
        drawContent()
        drawDropIndicator(reorder, index, dropIndicatorColor, itemCount)
    }

private fun DrawScope.drawDropIndicator(
    reorder: SnapScroller,
    index: Int,
    dropIndicatorColor: Color,
    itemCount: Int,
) {
    // Nothing is drawn while the scroller has no resolved target.
    val target = reorder.resolvedTarget() ?: return
    val strokePx = Dp(3f).toPx()
    // The line is inset by half its stroke so the whole 3dp line stays inside the row's bounds.
    val half = strokePx / 2f
    if (target == index) {
        drawLine(dropIndicatorColor, Offset(0f, half), Offset(size.width, half), strokePx)
        return
    }
    // A target equal to itemCount means past the end, and only the last row draws it, along its
    // bottom edge; with 5 items, target 5 draws under row 4.
    if (target == itemCount && index == itemCount - 1) {
        drawLine(
            dropIndicatorColor,
            Offset(0f, size.height - half),
            Offset(size.width, size.height - half),
            strokePx,
        )
    }
}
