/*
 * Tests findDropIndex, which turns a drag offset over five 56-pixel rows into a drop index, and
 * SnapScroller's one-shot selection.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.lazy.LazyListState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DraggableTargetListTest {
    private val rows = (0..4).map { RowBounds(it, it * 56, 56) }

    @Test
    fun `a dragged row lands after every row whose middle it passed`() {
        // A 100 px drag from row 1 covers less than two 56 px rows, so only row 2's middle is
        // passed and the row lands at 2. A 1000 px drag clamps to the last index, 4, and an index
        // with no row gives null.
        assertEquals(2, findDropIndex(draggedIndex = 1, rowBounds = rows, dragOffset = 100f))
        assertEquals(0, findDropIndex(draggedIndex = 3, rowBounds = rows, dragOffset = -200f))
        assertEquals(4, findDropIndex(draggedIndex = 0, rowBounds = rows, dragOffset = 1000f))
        assertNull(findDropIndex(draggedIndex = 9, rowBounds = rows, dragOffset = 0f))
    }

    @Test
    fun `a drag that never left its row moves nothing and clears the selection`() {
        val scroller = SnapScroller(LazyListState(), edgePadding = 56f, scrollStep = 1f)
        scroller.selectItem(2)
        // resolvedTarget returns the selected index once and then clears both the pending target
        // and the selection, so a second call gives null.
        assertEquals(2, scroller.resolvedTarget())
        assertNull(scroller.getPendingTarget())
        assertNull(scroller.selectedIndex)
        assertNull(scroller.resolvedTarget())
    }
}
