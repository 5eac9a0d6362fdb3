package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.MoonBrightness
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.MoonAvoidanceTable
import com.taldarix.nightfront.ninalog.Defaults
import com.taldarix.nightfront.ninalog.MoonAgeBand
import com.taldarix.nightfront.ninalog.MoonChartPoint
import com.taldarix.nightfront.ninalog.MoonCurve
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonModel
import com.taldarix.nightfront.ninalog.MoonPhaseSource
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSub
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.MoonWindowCalculator
import com.taldarix.nightfront.ninalog.ProfileKind
import com.taldarix.nightfront.ninalog.TableStep
import com.taldarix.nightfront.ninalog.TimeGrid
import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.theme.LocalAppColors
import com.taldarix.nightfront.ui.ChartColors
import com.taldarix.nightfront.ui.ChartLayer
import com.taldarix.nightfront.ui.ChartTips
import com.taldarix.nightfront.ui.CoverageText

// The overlay chart (profile curve against a moon table) and helpers that nothing calls yet,
// moved unchanged out of MoonEfficiencyChart.kt.

@Composable
fun MoonProfileChart(
    section: MoonSection,
    build: MoonTableBuild?,
    modifier: Modifier = Modifier,
) {
    val layers = MoonChartData.chartLayersFor(section, build)
    val currentCurve = remember(section) { buildCurve(section, null) }
    val suggestedCurve = remember(section) {
        // The suggested curve is built only when the SUGGESTED layer is on; otherwise no curve and
        // no legend are shown.
        if (MoonChartData.Layer.SUGGESTED in layers) buildCurve(section, section.suggestion) else null
    }
    // Keyed on layers as well as build, because whether avoid windows are included depends on the
    // TABLE_AVOID layer.
    val tableInput = remember(build, layers) {
        val table = build?.table
        // A table chart needs both a build and its table; either being null leaves the chart
        // without table windows.
        if (build != null && table != null) {
            MoonChartData.buildTableChartInput(table, MoonChartData.Layer.TABLE_AVOID in layers)
        } else {
            null
        }
    }
    MoonOverlayChart(
        current = currentCurve,
        currentLegend = MoonChartData.curveLabel(section),
        suggested = suggestedCurve,
        suggestedLegend = if (suggestedCurve != null) MoonChartData.suggestedCurveLabel(section) else null,
        input = tableInput,
        layers = layers,
        tip = ChartTips.toggleNote(
            MoonChartData.Layer.SUGGESTED in layers && suggestedCurve != null,
            section.kind == ProfileKind.PROFILE,
        ),
        modifier = modifier,
    )
}

@Composable
fun MoonWrittenTableChart(
    profile: MoonAvoidanceProfile,
    table: MoonAvoidanceTable,
    moonAltDeg: Double,
    tip: String,
    modifier: Modifier = Modifier,
) {
    // Layers and table input depend only on the table, so both are recomputed only when it
    // changes.
    val layers = remember(table) { MoonChartData.tableLayersFor(table) }
    val tableInput = remember(table) { MoonChartData.buildTableChartInput(table) }
    val base = MoonWindowCalculator.toAltitudeFunction(profile)
    val curve = remember(base, moonAltDeg) {
        val altitudeCurve: (Double) -> Double = { moonAge: Double -> base(moonAltDeg, moonAge) }
        altitudeCurve
    }
    MoonOverlayChart(
        current = curve,
        currentLegend = CoverageText.curveLabel(
            profile.separation, profile.width, profile.altitudeScale, moonAltDeg, profile.altitudeFloor,
        ),
        suggested = null,
        suggestedLegend = null,
        input = tableInput,
        layers = layers,
        tip = tip,
        modifier = modifier,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MoonOverlayChart(
    current: ((Double) -> Double)?,
    currentLegend: String,
    suggested: ((Double) -> Double)?,
    suggestedLegend: String?,
    input: MoonChartData.TableChartInput?,
    layers: Set<MoonChartData.Layer>,
    tip: String,
    modifier: Modifier,
) {
    val colors = ChartColors.Locals.LocalPalette.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = colors.label, fontSize = axisLabelFontSize)
    val allWindows = input?.windows.orEmpty()
    // With TABLE_AVOID off the list is empty, so the band layout reserves no rows for avoid
    // windows.
    val avoidWindows = if (MoonChartData.Layer.TABLE_AVOID in layers) input?.avoidWindows.orEmpty() else emptyList()
    val labelWidth = measureAxisLabelWidth(textMeasurer, labelStyle)
    // Chart height grows with the number of avoid windows shown, plus padding sized from the axis
    // label width.
    val bandLayout = MoonChartLayout.Metrics.of(avoidWindows.size, labelWidth)
    val chartHeight = AxisMetrics.paddedSpan(bandLayout.contentHeight, labelWidth).dp
    val (xTitle, yTitle) = MoonChartData.axisTitles()
    // Length of a synodic month in days.
    val maxAge = 29.53059
    // Angular separation between two sky positions cannot exceed 180 degrees, so this is the
    // largest value the curves are plotted against.
    val curveMax = 180.0
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = "Separation needed against Moon age",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        HoverTip(tip, Modifier.fillMaxWidth().height(chartHeight)) {
            SectionContents(
                chartHeight, labelWidth, bandLayout, colors, textMeasurer, labelStyle, xTitle, yTitle,
                avoidWindows, allWindows, layers, current, suggested, curveMax, maxAge,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BandsContents(colors, currentLegend, suggested, suggestedLegend, layers, avoidWindows)
        }
    }
}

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

// Fills the rectangle with diagonal hatching clipped to it, then outlines it.
private fun DrawScope.drawHatchedFill(
    x0: Float,
    y0: Float,
    x1: Float,
    y1: Float,
    color: Color,
) {
    // An empty or inverted rectangle draws nothing, not even the outline.
    if (x1 <= x0 || y1 <= y0) return
    val step = 4.dp.toPx()
    clipRect(x0, y0, x1, y1) {
        // Starting one rect height left of x0 lets the first 45° lines cover the bottom-left
        // corner; the clip trims the parts that run outside.
        var x = x0 - (y1 - y0)
        while (x < x1) {
            drawLine(
                color,
                Offset(x, y1),
                Offset(x + (y1 - y0), y0),
                strokeWidth = 1.dp.toPx()
            )
            x += step
        }
    }
    drawRect(color, Offset(x0, y0), Size(x1 - x0, y1 - y0), style = Stroke(width = 1f))
}

private fun addFractionClamped(
    origin: Float,
    dataSpan: Double,
    pxSpan: Float,
    value: Double,
): Float = origin + (value / dataSpan).toFloat().coerceIn(0f, 1f) * pxSpan

private fun subtractFractionClamped(
    origin: Float,
    dataSpan: Double,
    pxSpan: Float,
    value: Double,
): Float = origin - (value.coerceIn(0.0, dataSpan) / dataSpan).toFloat() * pxSpan

// Invokes the curve with its two arguments swapped.
private fun evaluateReversed(function: Function2<Any?, Any?, Number>, first: Double, second: Double): Double = function.invoke(second, first).toDouble()
/**
 * Returns first and ignores second.
 */
private fun firstOperand(first: Double, second: Double): Double = first

/**
 * Like evaluateReversed, this passes second as the curve's first argument.
 */
private fun evaluateCurve(function: Function2<Any?, Any?, Number>, first: Double, second: Double): Double = function.invoke(second, first).toDouble()

/**
 * Argument order matches evaluateCurve: second first, then first.
 */
private fun evaluateSwapped(function: Function2<Any?, Any?, Number>, first: Double, second: Double): Double = function.invoke(second, first).toDouble()
