package com.taldarix.nightfront.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Width of each optional pane in the result view. Used by [PaneLayout] to decide which panes
 * fit the available width.
 */
enum class PaneWidth(val width: Dp) {
    /**
     * measureWidth sums these values, so changing one shifts when panes get dropped.
     */
    Nights(64.dp),
    On(100.dp),
    Window(190.dp),
    Best(80.dp),
    Q(64.dp),
}
