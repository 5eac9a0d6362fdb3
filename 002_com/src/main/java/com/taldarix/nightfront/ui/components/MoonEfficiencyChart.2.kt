package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.ui.MoonTextFormatter
import com.taldarix.nightfront.ui.MoonTextFormatter.ChartLayer
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonPhaseSource
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSub
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

private val topPadding = 12.dp
private val rightPadding = 14.dp

// Lay out the plot rectangle, store it in plotBounds (left, top, width, height), and draw the
// chart into it when both its width and height are positive.
private fun DrawScope.drawMoonEfficiencyChart(
    scale: Float,
    plotBounds: FloatArray,
    heatmap: Array<DoubleArray>?,
    mode: SlotSortMode,
    yMax: Double,
    colors: ChartColors,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    xTitle: String,
    yTitle: String,
    layers: Set<ChartLayer>,
    view: MoonFilterView,
    section: MoonSection,
    subs: List<MoonSub>,
    xOf: (MoonSub) -> Double,
    yOf: (MoonSub) -> Double,
    referencePercent: Int,
    curves: List<List<Pair<Double, Double>>>,
    xMax: Double,
    selection: MutableState<Pair<Int, Int>?>
) {
    val left = ChartInsets.leftInset(scale).dp.toPx()
    val top = topPadding.toPx()
    val bottom = size.height - ChartInsets.bottomInset(scale).dp.toPx()
    val plotWidth = size.width - left - rightPadding.toPx()
    val plotHeight = bottom - top
    plotBounds[0] = left
    plotBounds[1] = top
    plotBounds[2] = plotWidth
    plotBounds[3] = plotHeight
    // The bounds are stored before this check, so they describe the current layout even when the
    // canvas is too small to hold a plot and nothing gets drawn.
    if (plotWidth <= 0f || plotHeight <= 0f) return
    // Drawing order sets the stacking: heatmap at the back, then grid and axes, curves, dots, and
    // the selection ring on top.
    heatmap?.let { drawHeatmapCells(it, left, bottom, plotWidth, plotHeight, colors) }
    drawAxesAndLabels(left, top, bottom, plotWidth, plotHeight, yMax, xMax, colors, measurer, labelStyle, xTitle, yTitle, mode)
    drawCurves(left, bottom, plotWidth, plotHeight, yMax, xMax, view, section, layers, colors, curves, mode, referencePercent)
    drawPoints(left, bottom, plotWidth, plotHeight, yMax, xMax, mode, layers, subs, colors, xOf, yOf, selection)
}

// Draw the heatmap background: a 48 x 36 grid of translucent cells colored by value, stacked
// upward from the bottom edge of the plot.
private fun DrawScope.drawHeatmapCells(
    grid: Array<DoubleArray>,
    left: Float,
    bottom: Float,
    plotWidth: Float,
    plotHeight: Float,
    colors: ChartColors
) {
    val cellWidth = plotWidth / 48
    val cellHeight = plotHeight / 36
    for (slot in 0 until 48) {
        for (height in 0 until 36) {
            // The grid must be at least 48 by 36, or this indexing throws. The 0.28 alpha keeps
            // the grid lines, curves and dots readable over the cells.
            val fill = colors.colorFor(grid[slot][height]).copy(alpha = 0.28f)
            drawRect(
                color = fill,
                topLeft = Offset(left + slot * cellWidth, bottom - (height + 1) * cellHeight),
                size = Size(cellWidth + 0.5f, cellHeight + 0.5f)
            )
        }
    }
}

// Draw the horizontal and vertical grid lines with their value labels, the x and y axes, and the
// two axis titles.
private fun DrawScope.drawAxesAndLabels(
    left: Float,
    top: Float,
    bottom: Float,
    plotWidth: Float,
    plotHeight: Float,
    yMax: Double,
    xMax: Double,
    colors: ChartColors,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    xTitle: String,
    yTitle: String,
    mode: SlotSortMode
) {
    // In age mode the y axis is separation in degrees, so it reuses the separation steps.
    // Otherwise the percent ticks are derived from yMax.
    val yTicks = if (mode == SlotSortMode.AGE) MoonTextFormatter.separationSteps
    else MoonTextFormatter.buildAxisTicks(yMax)
    for (tick in yTicks) {
        val value = tick.toDouble()
        val y = subY(bottom, yMax, plotHeight, value)
        drawLine(colors.gridColor(), Offset(left, y), Offset(left + plotWidth, y), strokeWidth = 1f)
        val labelText = if (mode == SlotSortMode.AGE) "${value.roundToInt()}°" else "${value.roundToInt()}%"
        val label = measurer.measure(labelText, labelStyle)
        // Labels are right-aligned 4 dp left of the plot edge and vertically centered on their
        // grid line.
        val lx = left - label.size.width - 4.dp.toPx()
        drawText(label, topLeft = Offset(lx, y - label.size.height / 2f))
    }
    // X ticks: moon-age steps in age mode; separation steps in degrees in separation mode.
    val xTicks: List<Pair<Double, String>> = when (mode) {
        SlotSortMode.AGE -> MoonTextFormatter.moonAgeSteps
        SlotSortMode.SEPARATION -> MoonTextFormatter.separationSteps.map { it.toDouble() to it.roundToInt().toString() + "°" }
    }
    for ((value, tickLabel) in xTicks) {
        val x = addX(left, xMax, plotWidth, value)
        drawLine(colors.gridColor(), Offset(x, top), Offset(x, bottom), strokeWidth = 1f)
        val tick = measurer.measure(tickLabel, labelStyle)
        // The clamp keeps edge labels fully inside the canvas instead of half cut off at either
        // side.
        drawText(tick, topLeft = Offset((x - tick.size.width / 2f).coerceIn(0f, size.width - tick.size.width), bottom + 2.dp.toPx()))
    }
    // The axes are drawn after the grid lines so they cover the lines at x and y zero.
    drawLine(colors.axisColor(), Offset(left, top), Offset(left, bottom), strokeWidth = 1f)
    drawLine(colors.axisColor(), Offset(left, bottom), Offset(left + plotWidth, bottom), strokeWidth = 1f)
    drawTitlePair(measurer, labelStyle, xTitle, yTitle, left, plotWidth, top, bottom)
}

// Draw the curve layers valid for the current mode: the limit fit (dotted), the current filter and
// the suggested filter (dashed) in age mode; the dashed reference line and the per-band fits in
// separation mode.
private fun DrawScope.drawCurves(
    left: Float,
    bottom: Float,
    plotWidth: Float,
    plotHeight: Float,
    yMax: Double,
    xMax: Double,
    view: MoonFilterView,
    section: MoonSection,
    layers: Set<ChartLayer>,
    colors: ChartColors,
    curves: List<List<Pair<Double, Double>>>,
    mode: SlotSortMode,
    referencePercent: Int
) {
    val solidStroke = 1.5.dp.toPx()
    // The dash is 6 dp on and 4 dp off. The limit pattern of 2 on and 3 off reads as dotted.
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6f.dp.toPx(), 4f.dp.toPx()))
    val limitEffect = PathEffect.dashPathEffect(floatArrayOf(2f.dp.toPx(), 3f.dp.toPx()))
    when (mode) {
        SlotSortMode.AGE -> {
            if (ChartLayer.LIMIT in layers) {
                view.fit()?.let { fit ->
                    drawPath(fit.map {
                        Offset(
                            addX(left, xMax, plotWidth, it.ageDays()),
                            subY(bottom, yMax, plotHeight, it.separationDeg() ?: 180.0)
                        )
                    }, colors.axisColor(), solidStroke, limitEffect)
                }
            }
            if (ChartLayer.CURRENT in layers) {
                // A null argument gives the curve for the current filter. If buildCurve returns
                // null, this layer is skipped.
                val curve = buildCurve(section, null)
                curve?.let { f ->
                    drawPath(MoonPhaseSource.levels().map {
                        Offset(addX(left, xMax, plotWidth, it), subY(bottom, yMax, plotHeight, f(it)))
                    }, colors.curveColor(), solidStroke, null)
                }
            }
            if (ChartLayer.SUGGESTED in layers) {
                // This uses section.k() for the suggested filter and shares the null-means-skip
                // rule of the current curve.
                val curve = buildCurve(section, section.k())
                curve?.let { f ->
                    drawPath(MoonPhaseSource.levels().map {
                        Offset(addX(left, xMax, plotWidth, it), subY(bottom, yMax, plotHeight, f(it)))
                    }, colors.curveColor(), solidStroke, dashEffect)
                }
            }
        }
        SlotSortMode.SEPARATION -> {
            val dashedY = subY(bottom, yMax, plotHeight, referencePercent.toDouble())
            drawLine(colors.axisColor(), Offset(left, dashedY), Offset(left + plotWidth, dashedY),
                strokeWidth = 1f, pathEffect = dashEffect)
            for ((index, curve) in curves.withIndex()) {
                drawPath(curve.map {
                    Offset(addX(left, xMax, plotWidth, it.first), subY(bottom, yMax, plotHeight, it.second))
                }, colors.bandColors()[index], solidStroke, null)
            }
        }
    }
}

// Draw the per-sub scatter dots (age mode, dot layer on) or the per-band separation dots, then the
// selection ring around the selected sub.
private fun DrawScope.drawPoints(
    left: Float,
    bottom: Float,
    plotWidth: Float,
    plotHeight: Float,
    yMax: Double,
    xMax: Double,
    mode: SlotSortMode,
    layers: Set<ChartLayer>,
    subs: List<MoonSub>,
    colors: ChartColors,
    xOf: (MoonSub) -> Double,
    yOf: (MoonSub) -> Double,
    selection: MutableState<Pair<Int, Int>?>
) {
    val dotRadius = 3.dp.toPx()
    when (mode) {
        SlotSortMode.AGE -> if (ChartLayer.DOTS in layers) subs.forEach { sub ->
            drawCircle(
                colors.colorFor(sub.c()!!),
                dotRadius,
                Offset(addX(left, xMax, plotWidth, xOf(sub)), subY(bottom, yMax, plotHeight, yOf(sub)))
            )
        }
        SlotSortMode.SEPARATION -> subs.forEach { sub ->
            drawCircle(
                colors.bandColors()[MoonTextFormatter.findBandIndex(sub.b().c())],
                dotRadius,
                Offset(addX(left, xMax, plotWidth, xOf(sub)), subY(bottom, yMax, plotHeight, yOf(sub)))
            )
        }
    }
    // The ring is 2 dp larger than a dot and stroked only, so the selected dot stays visible
    // inside it.
    readSelectedSub(selection)?.let { sub ->
        drawCircle(colors.axisColor(), dotRadius + 2.dp.toPx(),
            Offset(addX(left, xMax, plotWidth, xOf(sub)), subY(bottom, yMax, plotHeight, yOf(sub))),
            style = Stroke(width = 1.dp.toPx()))
    }
}
