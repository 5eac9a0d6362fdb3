package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.ChartLayer
import com.taldarix.nightfront.ui.MoonTextFormatter
import com.taldarix.nightfront.theme.ChartColors

@Composable
private fun ColumnScope.drawMoonOverlayBody(
    colors: ChartColors,
    binRangeLabel: String,
    binRangeText: ((Int) -> String)?,
    maskChartLabel: String?,
    compareOn: Set<ChartLayer>,
    altBandTotals: List<*>,
) {
    val labelStyle = MaterialTheme.typography.labelSmall
    Text(binRangeLabel, color = colors.legendText, style = labelStyle)
    if (binRangeText != null) {
        maskChartLabel?.let { Text(it, color = colors.legendText, style = labelStyle) }
    }
    if (ChartLayer.TABLE_STEPS in compareOn) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("\u2518\u2510 Table, Moon up:", color = colors.tableStepsText, style = labelStyle)
            MoonTextFormatter.altBandIndices.forEachIndexed { index, b ->
                Text(
                    MoonTextFormatter.describeAltitudeBandAt(b),
                    color = colors.altitudeBandColors[index],
                    style = labelStyle,
                )
            }
        }
    }
    if (altBandTotals.isNotEmpty()) {
        Text("\u25a8 Avoid (table)", color = colors.avoidColor, style = labelStyle)
    }
}

private fun AwaitPointerEventScope.selectCellFromTap(
    event: PointerEvent,
    rect: FloatArray,
    xSegments: Int,
    ySegments: Int,
    selectedCell: MutableState<Pair<Int, Int>?>,
) {
    // A pointer event with no changes leaves the selection as it is.
    val position = event.changes.firstOrNull()?.position ?: return
    // Also catches the all-zero rect before the first draw, and prevents division by a zero width
    // or height below.
    if (rect[2] <= 0f || rect[3] <= 0f ||
        position.x < rect[0] || position.x > rect[0] + rect[2] ||
        position.y < rect[1] || position.y > rect[1] + rect[3]
    ) {
        selectedCell.value = null
        return
    }
    // A tap exactly on the right edge gives xSegments; the clamp keeps it in the last cell.
    val sxRaw = ((position.x - rect[0]) / rect[2] * xSegments).toInt().coerceIn(0, xSegments - 1)
    val syRaw = ((position.y - rect[1]) / rect[3] * ySegments).toInt().coerceIn(0, ySegments - 1)
    // Screen top is the highest row.
    val syBottom = (ySegments - 1) - syRaw
    // With 4 rows, a tap in the top row (syRaw 0) stores row 3, matching the grid's bottom-up
    // indexing.
    selectedCell.value = sxRaw to syBottom
}

private fun AwaitPointerEventScope.clearCellSelection(selectedCell: MutableState<Pair<Int, Int>?>) {
    selectedCell.value = null
}

private fun DrawScope.drawMoonEfficiencyGrid(
    scale: Float,
    rect: FloatArray,
    xSegments: Int,
    ySegments: Int,
    grid: List<List<Double?>>,
    colors: ChartColors,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    xAxisTitle: String,
    yAxisTitle: String,
    cellSelectedCell: MutableState<Pair<Int, Int>?>,
) {
    val leftPadding = AxisMetrics.paddedSpan(scale, 56f).dp.toPx()
    val top = topPadding.toPx()
    val axisY = size.height - AxisMetrics.scaledSpan(scale, 3f).dp.toPx()
    val plotWidth = size.width - leftPadding - rightPadding.toPx()
    val plotHeight = axisY - top
    // Plot rectangle, read back by the pointer handlers.
    rect[0] = leftPadding; rect[1] = top; rect[2] = plotWidth; rect[3] = plotHeight
    if (plotWidth <= 0f || plotHeight <= 0f) return
    val cellWidth = plotWidth / xSegments
    val cellHeight = plotHeight / ySegments
    for (x in 0 until xSegments) {
        for (y in 0 until ySegments) {
            // Grid is indexed [x][y] with y = 0 as the bottom row, so it needs xSegments lists of
            // ySegments entries.
            val value = grid[x][y]
            // Cell value 0 maps to 1.0 and 180 to 0.0, so 45 gives 0.75; values above 180 pass a
            // negative number. Null cells use the avoid colour.
            val color = if (value == null) colors.avoidColor else colors.efficiencyColor(1.0 - value / 180.0)
            drawRect(
                color,
                topLeft = Offset(leftPadding + x * cellWidth, top + (ySegments - 1 - y) * cellHeight),
                size = Size(cellWidth + 0.5f, cellHeight + 0.5f),
            )
        }
    }
    for (y in 0 until ySegments) {
        val rowLabel = textMeasurer.measure(MoonTextFormatter.altitudeRowLabel(y), textStyle)
        val centerY = top + (ySegments - 1 - y + 0.5f) * cellHeight
        drawText(
            rowLabel,
            topLeft = Offset(
                leftPadding - rowLabel.size.width - 4.dp.toPx(),
                centerY - rowLabel.size.height / 2f,
            ),
        )
    }
    for ((age, markText) in MoonTextFormatter.phaseMarks()) {
        // Position within a synodic month of 29.53059 days.
        val markX = leftPadding + (age / 29.53059).toFloat().coerceIn(0f, 1f) * plotWidth
        drawLine(colors.axisLine, Offset(markX, axisY), Offset(markX, axisY + 3.dp.toPx()), strokeWidth = 1f)
        val markLabel = textMeasurer.measure(markText, textStyle)
        // Keeps edge labels inside the canvas.
        val labelX = (markX - markLabel.size.width / 2f).coerceIn(0f, size.width - markLabel.size.width)
        drawText(markLabel, topLeft = Offset(labelX, axisY + 3.dp.toPx()))
    }
    drawLine(colors.axisLine, Offset(leftPadding, axisY), Offset(leftPadding + plotWidth, axisY), strokeWidth = 1f)
    drawAxisTitles(textMeasurer, textStyle, xAxisTitle, yAxisTitle, leftPadding, plotWidth, top, axisY, 3f)
    cellSelectedCell.value?.let { (s0, sId) ->
        drawRect(
            colors.axisLine,
            topLeft = Offset(leftPadding + s0 * cellWidth, top + (ySegments - 1 - sId) * cellHeight),
            size = Size(cellWidth, cellHeight),
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}
