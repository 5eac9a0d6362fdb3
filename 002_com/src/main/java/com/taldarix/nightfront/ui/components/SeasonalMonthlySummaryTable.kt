/*
 * Draws a monthly summary table with a fixed 200dp label column on the left and a horizontally
 * scrolling row with one column per month. Each month column shows its name and four hour figures.
 * Column width is proportional to the month's nights. Narrow columns let their text spill past
 * their edges rather than clip it. The caller supplies the ScrollState, so it owns the scroll
 * position.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.seasonal.MonthlySummary
import java.time.format.DateTimeFormatter

/**
 * Abbreviated month name plus four-digit year, in the default locale since none is given.
 */
private val monthFormatter = DateTimeFormatter.ofPattern("MMM yyyy")

@Composable
fun SeasonalMonthlySummaryTable(
    summaries: List<MonthlySummary>,
    scrollState: ScrollState,
    modifier: Modifier = Modifier
) {
    // An empty list draws nothing, not even the label column.
    if (summaries.isEmpty()) return

    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Kept outside the scrolling row so the labels stay put while the months scroll.
        monthlySummaryHeaderColumn()

        Row(
            modifier = Modifier.horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            summaries.forEachIndexed { index, summary ->
                // Column width scales with the number of nights in the month
                val columnWidth = summary.nights * 10f
                // For example, 5 nights gives 50dp, which is under the 56dp limit, so the text
                // hangs. 6 nights gives 60dp, which does not hang.
                val hang = alignmentFor(columnWidth, isLast = index == summaries.lastIndex)
                Column(
                    Modifier.width(columnWidth.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Heights 22 and 20 and this row order must match the header cells and
                    // legendEntries, or the labels and values misalign.
                    monthCell(summary.month.format(monthFormatter), 22f, hang)
                    monthCell(summary.idealImagingSec.formatHours(), 20f, hang)
                    monthCell(summary.expectedImagingSec.formatHours(), 20f, hang)
                    monthCell(summary.projectedTotalSec.formatHours(), 20f, hang)
                    // Negative when Planned exceeds Expected, shown with a minus sign.
                    monthCell((summary.expectedImagingSec - summary.projectedTotalSec).formatHours(), 20f, hang)
                }
            }
        }
    }
}

@Composable
private fun monthlySummaryHeaderColumn() {
    Column(
        Modifier.width(200.dp),
        horizontalAlignment = Alignment.Start
    ) {
        labelHeaderCell(
            "Monthly Summary",
            "Hours per calendar month, over the plan's nights in it",
            22f
        )
        legendEntries.forEach { (name, meaning) -> labelHeaderCell(name, meaning, 20f) }
    }
}

@Composable
private fun labelHeaderCell(text: String, tooltip: String, rowHeight: Float) {
    ColumnHeader(tooltip, Modifier.height(rowHeight.dp).fillMaxWidth()) {
        Box(Modifier.fillMaxSize(), Alignment.CenterStart) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Narrow columns let their text overflow sideways: the last one towards the start, others towards the end
private fun alignmentFor(columnWidth: Float, isLast: Boolean): Alignment.Horizontal? =
    when {
        // Columns this wide keep their text centered and bounded, so long values are ellipsized.
        columnWidth >= 56f -> null
        // The last column hangs back over its neighbour instead of past the end of the row.
        isLast -> Alignment.End
        else -> Alignment.Start
    }

@Composable
private fun monthCell(text: String, height: Float, hang: Alignment.Horizontal?) {
    Box(
        Modifier.height(height.dp).fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Unbounded wrapContentWidth lets the single unwrapped line measure wider than the box, so
        // hanging text overflows rather than ellipsizes. The 2dp padding keeps it off the column
        // edge.
        val hangModifier = when (hang) {
            null -> Modifier
            Alignment.End -> Modifier.wrapContentWidth(Alignment.End, unbounded = true).padding(end = 2.dp)
            else -> Modifier.wrapContentWidth(Alignment.Start, unbounded = true).padding(start = 2.dp)
        }
        Text(
            text,
            hangModifier,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Seconds to hours at one decimal, so 5400.0 gives "1.5h". String.format uses the default locale,
 * which may give a comma separator.
 */
private fun Double.formatHours(): String = String.format("%.1fh", this / 3600.0)

/**
 * The order here fixes the label order, which must follow the four value rows in each month
 * column.
 */
private val legendEntries = listOf(
    "Ideal" to "Dark hours, by your twilight setting, before weather",
    "Expected" to "Ideal hours after the site's typical clear-sky share",
    "Planned" to "Hours the seasonal plan gives to targets",
    "Available" to "Expected minus Planned: clear hours still unused"
)
