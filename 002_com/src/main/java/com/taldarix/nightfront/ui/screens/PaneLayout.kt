package com.taldarix.nightfront.ui.screens

/**
 * Pane-fit logic: decides which optional panes fit the available width.
 */
object PaneLayout {

    /** Optional panes in eviction order: Q drops first, then Best, Window, On, Nights. */
    private val DROP_ORDER = listOf(PaneWidth.Q, PaneWidth.Best, PaneWidth.Window, PaneWidth.On, PaneWidth.Nights)

    /** Full measured width of the table with the given [visiblePanes]. */
    fun measureWidth(visiblePanes: Set<PaneWidth>): Float {
        // With all five panes: 9 cells, 8 gaps, and the pane widths add 498 dp.
        val cells = 4 + visiblePanes.size // four fixed cells + [optional panes]
        return 2 * SCROLL_X + (cells - 1) * GAP +
            150f + kindWidth.value +
            peakWidth.value + addWidth.value +
            visiblePanes.sumOf { it.width.value.toDouble() }.toFloat()
    }

    /**
     * The optional panes that fit the [available] width: starts with all panes, then evicts
     * them in [DROP_ORDER] until the table's measured width fits [available]. May return an
     * empty set.
     */
    fun chooseVisible(available: Float): Set<PaneWidth> {
        // Starts from every entry, the same five that DROP_ORDER lists.
        var visible = PaneWidth.entries.toMutableSet()
        for (drop in DROP_ORDER) {
            // Fit is checked before each removal, so nothing drops when all fit. No check follows
            // the last removal, so an empty set comes back even if still too wide.
            if (measureWidth(visible) <= available) break
            visible.remove(drop)
        }
        return visible
    }
}
