/*
 * Checks where tooltipOffset places a tooltip relative to an anchor rectangle inside an 800×600
 * window, with an 8-pixel gap.
 */
package com.taldarix.nightfront.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import com.taldarix.nightfront.ui.components.tooltipOffset
import kotlin.test.Test
import kotlin.test.assertEquals

class HoverTipTest {
    @Test
    fun `a tooltip goes below its anchor, above when only that fits, and stays inside the window`() {
        val window = IntSize(800, 600)
        val anchor = IntRect(100, 100, 200, 120)
        // Placed below: the anchor's bottom at 120 plus the gap of 8 gives y 128.
        assertEquals(IntOffset(150, 128), tooltipOffset(anchor, 150, window, IntSize(100, 50), 8))
        val low = IntRect(100, 500, 200, 520)
        // Placed below, the tip would end at 628, past 600. Above, it sits at 500 − 8 − 100 = 392.
        assertEquals(IntOffset(150, 392), tooltipOffset(low, 150, window, IntSize(100, 100), 8))
        // Too wide for the right edge: pulled back inside the window.
        assertEquals(IntOffset(500, 128), tooltipOffset(anchor, 600, window, IntSize(300, 50), 8))
    }
}
