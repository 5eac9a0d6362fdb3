/*
 * Tracks a drag-to-reorder gesture over a LazyListState. selectItem starts a drag, and
 * adjustOffset and animateToTarget add to the drag offset and recompute the target slot from the
 * visible items; getPendingTarget then ends the drag. The selection, offset and target are Compose
 * state, so readers recompose as they change. animateToTarget runs in its own coroutine alongside
 * the drag, scrolling the list while the dragged row is near a viewport edge.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

class SnapScroller(
    private val layout: LazyListState,
    private val edgePadding: Float,
    private val scrollStep: Float
) {
    var selectedIndex by mutableStateOf<Int?>(null)
        private set
    var offset by mutableStateOf(0f)
        private set
    var targetIndex by mutableStateOf<Int?>(null)
        private set

    fun hasSelection(): Boolean = selectedIndex != null

    /**
     * The target starts equal to the selection, so a drag with no movement yields no pending move.
     */
    fun selectItem(index: Int) {
        selectedIndex = index
        offset = 0f
        targetIndex = index
    }

    fun adjustOffset(deltaY: Float) {
        offset += deltaY
        targetIndex = computeTarget()
    }

    /**
     * Always clears the drag, and returns the target only when it differs from the row where the
     * drag started; otherwise it returns null.
     */
    fun getPendingTarget(): Int? {
        val selected = selectedIndex
        val target = targetIndex
        reset()
        return if (selected != null && target != selected) target else null
    }

    fun reset() {
        selectedIndex = null
        offset = 0f
        targetIndex = null
    }

    /**
     * Scrolls the list every frame while the selected item is near a viewport edge.
     * Runs until the calling coroutine is cancelled.
     */
    suspend fun animateToTarget() {
        while (true) {
            val direction = computeEdgeScroll()
            if (direction != 0f) {
                // scrollBy returns the distance actually consumed, which may be less at the ends
                // of the list. Adding it to offset keeps the dragged row's drawn position in step
                // as the list moves beneath it.
                offset += layout.scrollBy(direction)
                targetIndex = computeTarget()
            }
            withFrameNanos { }
        }
    }

    /**
     * Returns null unless a drag is active with a known target.
     */
    fun resolvedTarget(): Int? {
        val selected = selectedIndex ?: return null
        val target = targetIndex ?: return null
        return resolveTarget(selected, target)
    }

    private fun computeTarget(): Int? {
        val selected = selectedIndex ?: return null
        val items = layout.layoutInfo.visibleItemsInfo
        val rowSlots = items.map { item ->
            RowBounds(
                index = item.index,
                offset = item.offset,
                size = item.size
            )
        }
        val dropIndex = findDropIndex(
            draggedIndex = selected,
            rowBounds = rowSlots,
            dragOffset = offset
        )
        // When findDropIndex returns null, the previous target is kept rather than cleared.
        return dropIndex ?: targetIndex
    }

    private fun computeEdgeScroll(): Float {
        val selected = selectedIndex ?: return 0f
        val bounds = layout.layoutInfo
        // Returns 0 when the dragged row has been scrolled out of view.
        val item = bounds.visibleItemsInfo.firstOrNull { it.index == selected } ?: return 0f
        // Adds the drag offset to the laid-out position to get where the row is drawn. For
        // example, an item at 900 with offset 60 and size 100, in a viewport ending at 1000 with
        // padding 40, gives a bottom of 1060, which is past 960, so the list scrolls by
        // +scrollStep.
        val top = item.offset + offset
        val bottom = top + item.size
        return when {
            top < bounds.viewportStartOffset + edgePadding -> -scrollStep
            bottom > bounds.viewportEndOffset - edgePadding -> scrollStep
            else -> 0f
        }
    }

    companion object {
        @JvmField
        var sharedCounter = 0
    }
}

/**
 * The row the drop line is drawn above: the [target] position itself when the item moves up,
 * the row after it when the item moves down, since the dragged row leaves its own slot.
 */
private fun resolveTarget(selected: Int, target: Int): Int = if (target > selected) target + 1 else target
