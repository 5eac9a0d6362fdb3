package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import com.taldarix.nightfront.ninalog.TableStep
import com.taldarix.nightfront.ninalog.TimeGrid
import com.taldarix.nightfront.ui.MoonChartModel
import com.taldarix.nightfront.ui.components.MoonChartLayout.RowLayout
import com.taldarix.nightfront.theme.ChartColors

/** Draws the grid, the axes, the efficiency rows, the table steps and the curves for the overlay chart. */
private fun DrawScope.drawChartContent(
    labelScale: Float,
    row: RowLayout,
    colors: ChartColors,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    title: String,
    subtitle: String,
    rows: List<MoonChartModel.EfficiencyRow>,
    chartModes: Set<MoonChartModel.ChartMode>,
    tableSteps: List<List<TableStep>>,
    curve: ((Double) -> Double)?,
    dashedCurve: ((Double) -> Double)?,
    yRange: Double,
    xRange: Double,
) {
    val left = AxisMetrics.paddedSpan(labelScale).dp.toPx()
    val top = row.plotTop.dp.toPx()
    // chartCanvasHeight is the plot's bottom edge; the strip below it holds the time labels.
    val chartCanvasHeight = size.height - AxisMetrics.clampedExtent(labelScale).dp.toPx()
    // For example, a 400 px canvas with left = 48 px and 16 px right padding gives a 336 px plot
    // width.
    val plotWidth = size.width - left - rightPadding.toPx()
    val plotHeight = chartCanvasHeight - top
    // When the labels and padding use up the canvas, nothing is drawn at all.
    if (plotWidth <= 0f || plotHeight <= 0f) return

    // Horizontal grid lines with their degree labels left of the plot.
    for (altitude in MoonChartModel.altitudeTicks) {
        val refY = altToChartY(chartCanvasHeight, yRange, plotHeight, altitude)
        drawLine(colors.gridLine, Offset(left, refY), Offset(left + plotWidth, refY), strokeWidth = 1f)
        val tick = measurer.measure("${altitude.roundToInt()}°", labelStyle)
        drawText(
            tick,
            topLeft = Offset(
                left - tick.size.width - 4.dp.toPx(),
                refY - tick.size.height / 2f,
            ),
        )
    }

    // Vertical time ticks. Labels sit just below the plot bottom and are
    // centered under their grid lines, clamped so the extreme ticks stay visible.
    for ((time, label) in MoonChartModel.timeTicks) {
        val x = minutesToChartX(left, xRange, plotWidth, time)
        drawLine(colors.gridLine, Offset(x, top), Offset(x, chartCanvasHeight), strokeWidth = 1f)
        val tick = measurer.measure(label, labelStyle)
        // Clamping keeps the first and last labels from being cut at the canvas edges.
        val tx = (x - tick.size.width / 2f).coerceIn(0f, size.width - tick.size.width)
        drawText(tick, topLeft = Offset(tx, chartCanvasHeight + 2.dp.toPx()))
    }

    // Border on the left and bottom edges.
    drawLine(colors.axisLine, Offset(left, top), Offset(left, chartCanvasHeight), strokeWidth = 1f)
    drawLine(colors.axisLine, Offset(left, chartCanvasHeight), Offset(left + plotWidth, chartCanvasHeight), strokeWidth = 1f)
    drawAxisTitles(measurer, labelStyle, title, subtitle, left, plotWidth, top, chartCanvasHeight)

    // One labelled row per entry; flagged cells are highlighted across their time span.
    val rowHeight = row.rowHeight.dp.toPx()
    rows.forEachIndexed { index, efficiencyRow ->
        val rowTop = row.rowTop(index).dp.toPx()
        val rowLabel = measurer.measure(MoonChartModel.rowLabel(efficiencyRow.keys), labelStyle)
        drawText(
            rowLabel,
            topLeft = Offset(
                left - rowLabel.size.width - 4.dp.toPx(),
                rowTop + (rowHeight - rowLabel.size.height) / 2f,
            ),
        )
        // Tables are indexed by each row's first key offset by keyRange.first, so tableSteps must
        // be ordered from that key. An empty key list makes first() throw.
        val steps = tableSteps[efficiencyRow.keys.first() - MoonChartModel.keyRange.first]
        // Each flag indexes the step at the same position, so a row's flags must not outnumber its
        // table's steps.
        efficiencyRow.flags.forEachIndexed { stepIndex, flagged ->
            if (flagged) {
                // The one-pixel inset at top and bottom keeps highlights in adjacent rows from
                // touching.
                drawCellHighlight(
                    minutesToChartX(left, xRange, plotWidth, steps[stepIndex].cellStart),
                    rowTop + 1f,
                    minutesToChartX(left, xRange, plotWidth, steps[stepIndex].cellEnd),
                    rowTop + rowHeight - 1f,
                    colors.highlight,
                )
            }
        }
    }

    // Divider between the chart and the table, with the table's labels.
    row.tableDividerY?.let { dividerY ->
        val y = dividerY.dp.toPx()
        // The divider starts at x = 0 so it also runs under the label column.
        drawLine(colors.axisLine, Offset(0f, y), Offset(left + plotWidth, y), strokeWidth = 1f)
        val tableLabel = measurer.measure("Table", labelStyle)
        drawText(tableLabel, topLeft = Offset(0f, row.tableLabelY.dp.toPx()))
        row.lorentzianLabelY?.let { labelY ->
            val lorentzianLabel = measurer.measure("Lorentzian", labelStyle)
            drawText(lorentzianLabel, topLeft = Offset(0f, labelY.dp.toPx()))
        }
    }

    // Step-function curves: a horizontal line at the value holds until the next
    // step, then a step to the new value. A missing value ends the current path.
    if (chartModes.contains(MoonChartModel.ChartMode.TABLE_STEPS)) {
        tableSteps.forEachIndexed { index, steps ->
            val color = colors.stepColors[index]
            var path: Path? = null
            // lastY is read only while a path is open, so its starting value never produces a
            // riser.
            var lastY = 0f
            for (step in steps) {
                val start = step.stepStart
                val end = step.stepEnd
                val value = step.value
                // A null value closes the current path, so the curve shows a gap rather than
                // bridging across the missing span.
                if (value == null) {
                    path?.let { drawPath(it, color, style = Stroke(width = 1.5.dp.toPx())) }
                    path = null
                    continue
                }
                val y = altToChartY(chartCanvasHeight, yRange, plotHeight, value)
                val current = path ?: Path().apply {
                    moveTo(minutesToChartX(left, xRange, plotWidth, start), y)
                }
                // A vertical riser is added only when continuing an open path to a changed value.
                // A fresh path already starts at this step's left edge.
                if (path != null && lastY != y) {
                    current.lineTo(minutesToChartX(left, xRange, plotWidth, start), y)
                }
                current.lineTo(minutesToChartX(left, xRange, plotWidth, end), y)
                path = current
                lastY = y
            }
            // The final open path is drawn here because no later null step closes it.
            path?.let { drawPath(it, color, style = Stroke(width = 1.5.dp.toPx())) }
        }
    }

    // Continuous curves sampled over the time grid; the second one is dashed.
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
    curve?.let { valueAt ->
        val points = TimeGrid.samples.map { time ->
            Offset(
                minutesToChartX(left, xRange, plotWidth, time),
                altToChartY(chartCanvasHeight, yRange, plotHeight, valueAt(time)),
            )
        }
        drawPolyline(points, colors.curve, 2.dp.toPx(), null)
    }
    dashedCurve?.let { valueAt ->
        val points = TimeGrid.samples.map { time ->
            Offset(
                minutesToChartX(left, xRange, plotWidth, time),
                altToChartY(chartCanvasHeight, yRange, plotHeight, valueAt(time)),
            )
        }
        drawPolyline(points, colors.curve, 2.dp.toPx(), dashEffect)
    }
}

/**
 * The canvas fills the available width at a fixed height, and all drawing is delegated to
 * drawChartContent.
 */
@Composable
private fun MoonOverlayChartContent(
    chartHeight: Dp,
    labelScale: Float,
    row: RowLayout,
    colors: ChartColors,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    title: String,
    subtitle: String,
    rows: List<MoonChartModel.EfficiencyRow>,
    tableSteps: List<List<TableStep>>,
    chartModes: Set<MoonChartModel.ChartMode>,
    curve: ((Double) -> Double)?,
    dashedCurve: ((Double) -> Double)?,
    yRange: Double,
    xRange: Double,
) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(chartHeight),
    ) {
        drawChartContent(
            labelScale, row, colors, measurer, labelStyle, title, subtitle, rows,
            chartModes, tableSteps, curve, dashedCurve, yRange, xRange,
        )
    }
}
