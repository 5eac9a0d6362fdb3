/*
 * Lays the seasonal plan out as a grid, with a fixed 140dp column of target names beside a
 * horizontally scrolling canvas. Both halves use 18dp rows, so each name lines up with its cells.
 * Only the canvas scrolls.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.seasonal.SeasonalPlan

/**
 * The seasonal plan night by night: one row a target, one 10dp column a night (as in
 * [SeasonalMonthlySummaryTable], whose [scrollState] it shares); a night's cell is as opaque as
 * the share of the target's largest night that it holds.
 */
@Composable
fun HorizonGanttChart(plan: SeasonalPlan, modifier: Modifier = Modifier, scrollState: ScrollState) {
    val targets = plan.horizon.targets
    val color = MaterialTheme.colorScheme.primary
    Row(modifier) {
        Column(Modifier.width(140.dp)) {
            targets.forEach {
                Text(it.displayName, Modifier.height(18.dp), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The canvas is sized from the night count and the target count, using the same 10dp and
        // 18dp as the cells, so the scroll extent covers every night.
        Canvas(Modifier.horizontalScroll(scrollState).width((plan.horizon.nights * 10).dp).height((targets.size * 18).dp)) {
            val cell = 10.dp.toPx()
            val row = 18.dp.toPx()
            targets.forEachIndexed { i, target ->
                val nights = plan.allocations.filter { it.target === target && it.allocatedSec > 0.0 }
                val most = nights.maxOfOrNull { it.allocatedSec } ?: return@forEachIndexed
                nights.forEach {
                    // The column is the number of days since the horizon start: a night three days
                    // after startDate is drawn at x = 3 cells.
                    val n = it.night.toEpochDay() - plan.horizon.startDate.toEpochDay()
                    // Alpha runs from 0.2 up to 1.0. A night holding half of the target's largest
                    // allocation gets 0.2 + 0.4 = 0.6. Each cell is inset 1px on the right and 2px
                    // at the top and bottom, so neighbouring cells stay apart.
                    drawRect(color.copy(alpha = (0.2 + 0.8 * it.allocatedSec / most).toFloat()), Offset(n * cell, i * row + 2f), Size(cell - 1f, row - 4f))
                }
            }
        }
    }
}
