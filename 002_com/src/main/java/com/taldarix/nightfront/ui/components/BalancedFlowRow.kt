package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * A row-wrapping layout that spreads its items across rows so the row widths are as even as possible. It uses as many
 * rows as a greedy fill of the available width would, but breaks them at the narrowest width that keeps that row count.
 */
@Composable
fun BalancedFlowRow(
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp,
    verticalSpacing: Dp,
    content: @Composable () -> Unit,
) {
    // Items are measured once and laid out in stretches of consecutive indices, so the visual
    // order always follows the content order.
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val hgap = horizontalSpacing.roundToPx()
        val vgap = verticalSpacing.roundToPx()
        // Measure every item once with the minimum constraints dropped; which items share a row is decided from the
        // resulting widths.
        val itemConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val placeables = measurables.map { it.measure(itemConstraints) }
        if (placeables.isEmpty()) {
            // With no items there are no rows, and the maxOf calls below would throw on an empty
            // list.
            return@Layout layout(0, 0) {}
        }
        val widths = placeables.map { it.width }
        // An unbounded outer width leaves no width to balance against, so everything lands on one line, sized to its
        // contents.
        val availableWidth = if (constraints.maxWidth == Constraints.Infinity) {
            // Example: widths 40 and 60 with an 8px gap give 108, the one-line width.
            widths.sum() + hgap * (widths.size - 1)
        } else {
            constraints.maxWidth
        }
        val rows = breakIntoRows(widths, hgap, findBalancedWidth(widths, hgap, availableWidth))
        // Every row holds at least one index, so maxOf always has an item to read.
        val rowHeights = rows.map { row -> row.maxOf { placeables[it].height } }
        val height = rowHeights.sum() + vgap * (rows.size - 1)
        val width = if (constraints.maxWidth == Constraints.Infinity) {
            rows.maxOf { rowWidth(widths, hgap, it) }
        } else {
            constraints.maxWidth
        }
        layout(width, height.coerceAtLeast(0)) {
            var y = 0
            for ((rowIndex, row) in rows.withIndex()) {
                var x = 0
                for (i in row) {
                    placeables[i].placeRelative(x, y)
                    // The gap after a row's last item is never used, because x resets on the next
                    // row.
                    x += placeables[i].width + hgap
                }
                y += rowHeights[rowIndex] + vgap
            }
        }
    }
}

/** Splits [widths] into consecutive index ranges packed greedily into lines no wider than [maxWidth]. */
fun breakIntoRows(widths: List<Int>, hgap: Int, maxWidth: Int): List<IntRange> {
    if (widths.isEmpty()) return emptyList()
    val rows = mutableListOf<IntRange>()
    var start = 0
    var rowWidth = 0
    for (i in widths.indices) {
        if (i == start) {
            rowWidth = widths[i]
        } else {
            val candidate = rowWidth + hgap + widths[i]
            // The first item of a row is always accepted, so an item wider than maxWidth gets a
            // row to itself rather than being dropped.
            if (candidate > maxWidth) {
                rows += start..i - 1
                start = i
                rowWidth = widths[i]
            } else {
                rowWidth = candidate
            }
        }
    }
    // The last row is never closed inside the loop, so it is added here.
    rows += start..widths.lastIndex
    return rows
}

/** Width of [row]: its items plus the gaps between them. */
fun rowWidth(widths: List<Int>, hgap: Int, row: IntRange): Int {
    var width = 0
    for (i in row) width += widths[i]
    // A row of n items has n - 1 gaps, and a single item has none.
    return width + hgap * (row.last - row.first)
}

/**
 * The smallest row-break width that still produces no more rows than [availableWidth] does. The row count never grows
 * as the width grows, so binary-search that lowest width, starting from the widest single item.
 */
fun findBalancedWidth(widths: List<Int>, hgap: Int, availableWidth: Int): Int {
    if (widths.isEmpty()) return availableWidth
    val rowCount = breakIntoRows(widths, hgap, availableWidth).size
    // With a single row there is nothing to balance, so the full width is kept.
    if (rowCount <= 1) return availableWidth
    var lo = widths.max()
    var hi = availableWidth
    if (lo >= hi) return hi
    while (lo < hi) {
        // Written this way, the midpoint cannot overflow the way lo + hi could.
        val mid = lo + (hi - lo) / 2
        // Example: five widths of 30 with no gap and 120 available give rows of 4 and 1. Width 60
        // gives 3 rows, and 90 gives rows of 3 and 2, so the result is 90.
        if (breakIntoRows(widths, hgap, mid).size <= rowCount) hi = mid else lo = mid + 1
    }
    return lo
}
