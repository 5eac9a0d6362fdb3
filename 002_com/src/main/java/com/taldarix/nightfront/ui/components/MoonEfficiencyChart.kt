/*
 * Draws three Compose Canvas charts for Moon avoidance: a profile overlay of required separation
 * against Moon age (MoonProfileChart), an efficiency chart plotted either by Moon age or by
 * separation (MoonEfficiencyChart), and a grid of the table's required separation by Moon age and
 * altitude (MoonTableGrid). Each public composable builds curves, layouts and remembered state,
 * then hands them to a private Canvas composable whose DrawScope helpers map data to pixels
 * through fraction helpers that clamp to the plot rectangle. The efficiency chart and the table
 * grid share a pattern. Drawing writes the plot rectangle into a remembered FloatArray, and
 * pointer Move and Exit handlers read it back to set or clear a MutableState selection. Drawing
 * and the hover text then read that selection, so a selection only maps correctly after at least
 * one draw has filled the rectangle.
 */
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
import com.taldarix.nightfront.ninalog.MoonAngles
import com.taldarix.nightfront.ninalog.MoonCurve
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonModel
import com.taldarix.nightfront.ninalog.MoonReportBuilder
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSub
import com.taldarix.nightfront.ninalog.MoonTableStep
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.MoonWindowCalculator
import com.taldarix.nightfront.ninalog.ProfileKind
import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.theme.LocalAppColors
import com.taldarix.nightfront.ui.ChartTips
import com.taldarix.nightfront.ui.MoonTextFormatter
import com.taldarix.nightfront.ui.MoonTextFormatter.ChartLayer
import kotlin.math.roundToInt

// Returns null only when a suggested curve is asked for and the section has no profile data.
private fun buildCurve(section: MoonSection, withAge: MoonCurve?): ((Double) -> Double)? {
    // The Moon altitude is read once here, so every lambda returned below maps only Moon age to a
    // separation, at this section's fixed Moon altitude.
    val moonAltDeg = section.moonAltDeg
    return if (withAge == null) {
        when (section.kind) {
            ProfileKind.PROFILE -> {
                // A PROFILE section is expected to carry a profile; the non-null assertion throws
                // if it does not.
                val p = section.profile!!
                // toAltitudeFunction yields a function of (Moon altitude, age); the lambda below
                // fixes the altitude and leaves age as the only input.
                val base = MoonWindowCalculator.toAltitudeFunction(p)
                val curve: (Double) -> Double = { age -> base(moonAltDeg, age) }
                curve
            }
            else -> {
                val d = section.minMoonSepDeg
                // Without a profile the current curve is a flat line at minMoonSepDeg, whatever
                // the Moon age.
                val curve: (Double) -> Double = { _ -> d }
                curve
            }
        }
    } else {
        val profile = when (section.kind) {
            ProfileKind.PROFILE -> section.profile!!
            // With no profile of its own, the section borrows a plain profile (the suggestion sets
            // its separation and width) so a suggested curve can still be drawn.
            ProfileKind.NONE -> MoonAvoidanceProfile("", section.minMoonSepDeg, 0.0)
            // This returns from buildCurve itself, not just from the when, so a MISSING section
            // yields no suggested curve and the callers skip drawing it.
            ProfileKind.MISSING -> return null
        }
        // The suggestion is applied to the profile before it becomes an altitude function, so the
        // suggested curve is shaped by both the profile and withAge.
        val base = MoonWindowCalculator.toAltitudeFunction(MoonAngles.applyRelative(profile, withAge))
        val curve: (Double) -> Double = { age -> base(moonAltDeg, age) }
        curve
    }
}

@Composable
fun MoonProfileChart(
    section: MoonSection,
    build: MoonTableBuild?,
    modifier: Modifier = Modifier,
) {
    // The layer set decides which optional parts appear: the suggested curve, the table steps and
    // the avoid rows. It is recomputed on every recomposition.
    val layers = MoonTextFormatter.chartLayersFor(section, build)
    // Keyed only on section, so the current curve is rebuilt only when the section changes.
    val currentCurve = remember(section) { buildCurve(section, null) }
    val suggestedCurve = remember(section) {
        // section.curve is passed as the suggestion; when it is null, buildCurve takes its first
        // branch and returns the current curve instead.
        if (ChartLayer.SUGGESTED in layers) buildCurve(section, section.curve) else null
    }
    // Table input needs both a build and a model made from it; otherwise the chart draws no table
    // steps or avoid rows.
    val tableInput = remember(build, layers) {
        val table = build?.toModel()
        if (build != null && table != null) {
            // The TABLE_AVOID flag tells the formatter whether to produce avoid rows along with
            // the steps.
            MoonTextFormatter.tableChartInput(table, ChartLayer.TABLE_AVOID in layers)
        } else {
            null
        }
    }
    // The suggested legend is asked for only when a suggested curve exists, so the legend never
    // names a curve that is not drawn.
    MoonOverlayChart(
        current = currentCurve,
        currentLegend = MoonTextFormatter.describeCurveSource(section),
        suggested = suggestedCurve,
        suggestedLegend = if (suggestedCurve != null) MoonTextFormatter.describeSuggestedSource(section) else null,
        input = tableInput,
        layers = layers,
        tip = ChartTips.toggleNote(
            ChartLayer.SUGGESTED in layers && suggestedCurve != null,
            section.kind == ProfileKind.PROFILE,
        ),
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
    input: MoonTextFormatter.TableChartInput?,
    layers: Set<ChartLayer>,
    tip: String,
    modifier: Modifier,
) {
    val colors = LocalAppColors.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = colors.label, fontSize = chartLabelFontSize)
    // Table steps are kept for every band, while avoid rows are kept only when the TABLE_AVOID
    // layer is on; the two lists drive different parts of the drawing.
    val allWindows = input?.steps.orEmpty()
    val avoidWindows = if (ChartLayer.TABLE_AVOID in layers) input?.avoidRows.orEmpty() else emptyList()
    val labelWidth = rememberLabelHeightDp(textMeasurer, labelStyle).value
    // The number of avoid rows drives the vertical layout: with zero rows the plot starts at the
    // top padding, and each extra row pushes the plot down.
    val bandLayout = RowLayout.of(avoidWindows.size, labelWidth)
    // The canvas height comes from the layout's content height and the bottom inset, so the chart
    // grows as avoid rows are added.
    val chartHeight = AxisMetrics.instance.paddedSpan(bandLayout.contentHeight, ChartInsets.bottom(labelWidth)).dp
    val (xTitle, yTitle) = MoonTextFormatter.defaultAxisLabels()
    // Length of a synodic month in days.
    val maxAge = 29.53059
    // Upper end of the separation axis in degrees; values above it are clamped to the top edge of
    // the plot.
    val curveMax = 180.0
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = "Separation needed against Moon age",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // HoverTip wraps the canvas at the same height that was computed for the row layout, so
        // the layout and the drawn canvas agree.
        HoverTip(tip, Modifier.fillMaxWidth().height(chartHeight)) {
            MoonOverlayChartContent(
                chartHeight, labelWidth, bandLayout, colors, textMeasurer, labelStyle, xTitle, yTitle,
                avoidWindows, allWindows, layers, current, suggested, curveMax, maxAge,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The legend receives the avoid rows only to decide whether to show the avoid entry.
            MoonOverlayLegend(colors, currentLegend, suggested, suggestedLegend, layers, avoidWindows)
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
    rows: List<MoonTextFormatter.AvoidRow>,
    chartModes: Set<ChartLayer>,
    tableSteps: List<List<MoonTableStep>>,
    curve: ((Double) -> Double)?,
    dashedCurve: ((Double) -> Double)?,
    yRange: Double,
    xRange: Double,
) {
    // The plot's left edge is the label inset, and its top comes from the row layout, so any avoid
    // rows sit above the plot.
    val left = ChartInsets.left(labelScale).dp.toPx()
    val top = row.plotTop.dp.toPx()
    // The bottom inset is kept free below the plot for the age tick labels and the axis title.
    val chartCanvasHeight = size.height - ChartInsets.bottom(labelScale).dp.toPx()
    val plotWidth = size.width - left - rightPadding.toPx()
    val plotHeight = chartCanvasHeight - top
    // Nothing is drawn when the canvas is too small to leave a positive plot width and height.
    if (plotWidth <= 0f || plotHeight <= 0f) return

    // Horizontal grid lines with their degree labels left of the plot.
    for (altitude in MoonTextFormatter.separationTicks) {
        // Maps degrees to y from the plot bottom upward; for example, 90° with a 180° range and a
        // 160 px plot lies 80 px above the bottom.
        val refY = subtractFractionClamped(chartCanvasHeight, yRange, plotHeight, altitude)
        drawLine(colors.gridColor, Offset(left, refY), Offset(left + plotWidth, refY), strokeWidth = 1f)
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
    for ((time, label) in MoonTextFormatter.ageTicks) {
        val x = addFractionClamped(left, xRange, plotWidth, time)
        drawLine(colors.gridColor, Offset(x, top), Offset(x, chartCanvasHeight), strokeWidth = 1f)
        val tick = measurer.measure(label, labelStyle)
        // Centers the label under its line but keeps it inside the canvas; with a 30 px label at x
        // = 10, tx becomes 0 rather than -5.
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
        val rowLabel = measurer.measure(MoonTextFormatter.describeBandRun(efficiencyRow.bands), labelStyle)
        drawText(
            rowLabel,
            topLeft = Offset(
                left - rowLabel.size.width - 4.dp.toPx(),
                rowTop + (rowHeight - rowLabel.size.height) / 2f,
            ),
        )
        // Tables are indexed by each row's first band offset by the first band, so tableSteps must
        // be ordered from that band. An empty band list makes first() throw.
        val steps = tableSteps[efficiencyRow.bands.first() - MoonTextFormatter.altitudeBands.first]
        // Each avoid flag lines up by index with that band's step list, so step stepIndex supplies
        // the time span of the hatched cell.
        efficiencyRow.avoid.forEachIndexed { stepIndex, flagged ->
            if (flagged) {
                // The hatch is inset one pixel at the top and bottom so that hatches in
                // neighbouring rows do not touch.
                drawHatchedFill(
                    addFractionClamped(left, xRange, plotWidth, steps[stepIndex].fromDays),
                    rowTop + 1f,
                    addFractionClamped(left, xRange, plotWidth, steps[stepIndex].toDays),
                    rowTop + rowHeight - 1f,
                    colors.avoidColor,
                )
            }
        }
    }

    // Divider between the chart and the table, with the table's labels.
    row.tableDividerY?.let { dividerY ->
        val y = dividerY.dp.toPx()
        // The divider starts at the canvas left edge rather than at the plot's left edge, so it
        // also runs under the row labels.
        drawLine(colors.axisLine, Offset(0f, y), Offset(left + plotWidth, y), strokeWidth = 1f)
        val tableLabel = measurer.measure("Table", labelStyle)
        drawText(tableLabel, topLeft = Offset(0f, row.tableLabelY.dp.toPx()))
        // lorentzianLabelY exists only when the divider does, so this label shows only together
        // with avoid rows.
        row.lorentzianLabelY?.let { labelY ->
            val lorentzianLabel = measurer.measure("Lorentzian", labelStyle)
            drawText(lorentzianLabel, topLeft = Offset(0f, labelY.dp.toPx()))
        }
    }

    // Step-function curves: a horizontal line at the value holds until the next
    // step, then a step to the new value. A missing value ends the current path.
    if (chartModes.contains(ChartLayer.TABLE_STEPS)) {
        tableSteps.forEachIndexed { index, steps ->
            val color = colors.bandColors[index]
            var path: Path? = null
            var lastY = 0f
            for (step in steps) {
                val start = step.fromDays
                val end = step.toDays
                val value = step.deg
                if (value == null) {
                    path?.let { drawPath(it, color, style = Stroke(width = 1.5.dp.toPx())) }
                    path = null
                    continue
                }
                val y = subtractFractionClamped(chartCanvasHeight, yRange, plotHeight, value)
                // A fresh path begins at the step's start x, either after a gap or at the first
                // step.
                val current = path ?: Path().apply {
                    moveTo(addFractionClamped(left, xRange, plotWidth, start), y)
                }
                // A vertical join is added only when the level changes. For example, steps 0–5 at
                // 40° and 5–10 at 40° give one flat run, and a following step 10–15 at 60° adds a
                // vertical line at x(10) before its flat run.
                if (path != null && lastY != y) {
                    current.lineTo(addFractionClamped(left, xRange, plotWidth, start), y)
                }
                current.lineTo(addFractionClamped(left, xRange, plotWidth, end), y)
                path = current
                lastY = y
            }
            // Flushes the last open run, which no null step has closed.
            path?.let { drawPath(it, color, style = Stroke(width = 1.5.dp.toPx())) }
        }
    }

    // Continuous curves sampled over the time grid; the second one is dashed.
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
    curve?.let { valueAt ->
        val points = MoonModel.ageSteps.map { time ->
            Offset(
                addFractionClamped(left, xRange, plotWidth, time),
                subtractFractionClamped(chartCanvasHeight, yRange, plotHeight, valueAt(time)),
            )
        }
        // Both curves are sampled at the same MoonModel.ageSteps ages, and a null effect draws a
        // solid line.
        drawPath(points, colors.curve, 2.dp.toPx(), null)
    }
    dashedCurve?.let { valueAt ->
        val points = MoonModel.ageSteps.map { time ->
            Offset(
                addFractionClamped(left, xRange, plotWidth, time),
                subtractFractionClamped(chartCanvasHeight, yRange, plotHeight, valueAt(time)),
            )
        }
        drawPath(points, colors.curve, 2.dp.toPx(), dashEffect)
    }
}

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
    rows: List<MoonTextFormatter.AvoidRow>,
    tableSteps: List<List<MoonTableStep>>,
    chartModes: Set<ChartLayer>,
    curve: ((Double) -> Double)?,
    dashedCurve: ((Double) -> Double)?,
    yRange: Double,
    xRange: Double,
) {
    // The canvas takes the full width and the computed height; all drawing happens in
    // drawChartContent.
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
private fun MoonOverlayLegend(
    colors: ChartColors,
    binRangeLabel: String,
    binRangeText: ((Double) -> Double)?,
    maskChartLabel: String?,
    compareOn: Set<ChartLayer>,
    altBandTotals: List<*>,
) {
    val labelStyle = MaterialTheme.typography.labelSmall
    // The current curve's legend is always shown; the suggested one needs both a suggested curve
    // and a label.
    Text(binRangeLabel, color = colors.legendText, style = labelStyle)
    if (binRangeText != null) {
        maskChartLabel?.let { Text(it, color = colors.legendText, style = labelStyle) }
    }
    // The table legend names each altitude band in the colour that its step curve uses.
    if (ChartLayer.TABLE_STEPS in compareOn) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("\u2518\u2510 Table, Moon up:", color = colors.legendText, style = labelStyle)
            MoonTextFormatter.altitudeBands.forEachIndexed { index, b ->
                Text(
                    MoonTextFormatter.describeAltitudeBandAt(b),
                    color = colors.bandColors[index],
                    style = labelStyle,
                )
            }
        }
    }
    // The avoid entry is shown only when avoid rows exist, which needs both the TABLE_AVOID layer
    // and table input.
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
    // An empty or inverted rectangle draws nothing, not even its outline.
    if (x1 <= x0 || y1 <= y0) return
    val step = 4.dp.toPx()
    clipRect(x0, y0, x1, y1) {
        // Each line rises by the rectangle's height over the same horizontal distance, which gives
        // 45° hatching. Starting one height left of x0 lets the lines that enter from the left
        // fill the bottom-left corner. For example, with x0 = 100 and a height of 12, the first
        // line runs from (88, y1) to (100, y0).
        var x = x0 - (y1 - y0)
        while (x < x1) {
            drawLine(
                color,
                Offset(x, y1),
                Offset(x + (y1 - y0), y0),
                strokeWidth = 1.dp.toPx()
            )
            // Lines are spaced 4 dp apart horizontally; clipRect cuts off the parts outside the
            // rectangle.
            x += step
        }
    }
    // The 1 px outline is drawn outside the clip, so it frames the hatch on every side.
    drawRect(color, Offset(x0, y0), Size(x1 - x0, y1 - y0), style = Stroke(width = 1f))
}

/**
 * Moves right from origin by the clamped fraction; for example, origin 50, span 29.53, 400 px and
 * a value of 14.765 give 250, while any negative value gives 50.
 */
private fun addFractionClamped(
    origin: Float,
    dataSpan: Double,
    pxSpan: Float,
    value: Double,
): Float = origin + (value / dataSpan).toFloat().coerceIn(0f, 1f) * pxSpan

/**
 * Moves up from origin. The value is clamped, not the fraction, which gives the same result for a
 * positive span. For example, 200 - (90/180)·160 = 120, and 250° clamps to 180°, giving 40.
 */
private fun subtractFractionClamped(
    origin: Float,
    dataSpan: Double,
    pxSpan: Float,
    value: Double,
): Float = origin - (value.coerceIn(0.0, dataSpan) / dataSpan).toFloat() * pxSpan

/**
 * topPadding also serves, through its value in dp, as the plot top in RowLayout when there are no
 * avoid rows.
 */
private val topPadding = 12.dp
private val rightPadding = 14.dp

/**
 * The overlay chart's vertical layout, in dp: with avoid rows, the "Table" label, one row each, a
 * divider and the "Lorentzian" label stand above the plot; without, the plot starts at the top.
 */
private class RowLayout private constructor(rows: Int, private val labelHeight: Float) {
    /**
     * Rows are 14 dp tall and all values in this class are dp floats, which callers convert to
     * pixels.
     */
    val rowHeight = 14f
    val tableLabelY = 0f
    /**
     * With labelHeight 12, row 0 starts at 14 and row 1 at 28, just below the "Table" label at 0.
     */
    fun rowTop(index: Int): Float = labelHeight + 2f + index * rowHeight
    /**
     * The divider sits 2 dp below the last row, at rowTop(rows) + 2; for two rows and labelHeight
     * 12 that is 44.
     */
    val tableDividerY: Float? = if (rows > 0) rowTop(rows) + 2f else null
    val lorentzianLabelY: Float? = tableDividerY?.plus(2f)
    /**
     * Continuing that example, the Lorentzian label sits at 46 and the plot top at 46 + 12 + 4 =
     * 62; with no rows the plot top is 12, from topPadding.
     */
    val plotTop: Float = lorentzianLabelY?.plus(labelHeight + 4f) ?: topPadding.value
    /** Everything down to the plot's bottom edge: the plot itself is 160 dp tall. */
    val contentHeight: Float = plotTop + 160f

    companion object {
        /**
         * The only way to build the layout; the plot top and content height are fixed from these
         * two inputs at construction.
         */
        fun of(rows: Int, labelHeight: Float) = RowLayout(rows, labelHeight)
    }
}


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
    selection: MutableState<MoonSub?>
) {
    // The plot rectangle comes from the insets: the label inset on the left, top padding at the
    // top, the bottom inset and right padding.
    val left = ChartInsets.left(scale).dp.toPx()
    val top = topPadding.toPx()
    val bottom = size.height - ChartInsets.bottom(scale).dp.toPx()
    val plotWidth = size.width - left - rightPadding.toPx()
    val plotHeight = bottom - top
    // Bounds are stored before the size check, so the pointer handlers always see the latest
    // rectangle, even a degenerate one.
    plotBounds[0] = left
    plotBounds[1] = top
    plotBounds[2] = plotWidth
    plotBounds[3] = plotHeight
    if (plotWidth <= 0f || plotHeight <= 0f) return
    // Drawing order sets stacking: the heatmap stays behind, then the grid and axes, then the
    // curves, with the points and selection ring on top.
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
    // Cell size splits the plot into 48 columns across and 36 rows upward; each rect is drawn 0.5
    // px larger so neighbouring cells overlap and no seam shows.
    val cellWidth = plotWidth / 48
    val cellHeight = plotHeight / 36
    for (slot in 0 until 48) {
        for (height in 0 until 36) {
            // Cells are translucent at alpha 0.28 so the grid lines and points remain visible
            // through them.
            val fill = colors.qualityColor(grid[slot][height].toFloat()).copy(alpha = 0.28f)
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
    // In AGE mode the y axis shows separation in degrees from the shared ticks; otherwise the
    // ticks follow yMax and are labelled as percentages.
    val yTicks = if (mode == SlotSortMode.AGE) MoonTextFormatter.separationTicks
    else MoonTextFormatter.yTicks(yMax)
    for (tick in yTicks) {
        val value = tick.toDouble()
        val y = subtractFraction(bottom, yMax, plotHeight, value)
        drawLine(colors.gridColor, Offset(left, y), Offset(left + plotWidth, y), strokeWidth = 1f)
        val labelText = if (mode == SlotSortMode.AGE) "${value.roundToInt()}°" else "${value.roundToInt()}%"
        val label = measurer.measure(labelText, labelStyle)
        val lx = left - label.size.width - 4.dp.toPx()
        drawText(label, topLeft = Offset(lx, y - label.size.height / 2f))
    }
    // X ticks: moon-age steps in age mode; separation steps in degrees in separation mode.
    val xTicks: List<Pair<Double, String>> = when (mode) {
        SlotSortMode.AGE -> MoonTextFormatter.ageTicks
        SlotSortMode.SEPARATION -> MoonTextFormatter.separationTicks.map { it to it.roundToInt().toString() + "°" }
    }
    for ((value, tickLabel) in xTicks) {
        val x = addFraction(left, xMax, plotWidth, value)
        drawLine(colors.gridColor, Offset(x, top), Offset(x, bottom), strokeWidth = 1f)
        val tick = measurer.measure(tickLabel, labelStyle)
        // Tick labels hang 2 dp below the axis, centered on their line and clamped inside the
        // canvas width.
        drawText(tick, topLeft = Offset((x - tick.size.width / 2f).coerceIn(0f, size.width - tick.size.width), bottom + 2.dp.toPx()))
    }
    drawLine(colors.axisColor, Offset(left, top), Offset(left, bottom), strokeWidth = 1f)
    drawLine(colors.axisColor, Offset(left, bottom), Offset(left + plotWidth, bottom), strokeWidth = 1f)
    drawAxisTitles(measurer, labelStyle, xTitle, yTitle, left, plotWidth, top, bottom)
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
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6f.dp.toPx(), 4f.dp.toPx()))
    val limitEffect = PathEffect.dashPathEffect(floatArrayOf(2f.dp.toPx(), 3f.dp.toPx()))
    when (mode) {
        SlotSortMode.AGE -> {
            if (ChartLayer.LIMIT in layers) {
                // Contour points without a separation are drawn at 180°, which is the top of the
                // AGE plot where yMax is 180.
                view.contour?.let { contour ->
                    drawPath(contour.map {
                        Offset(
                            addFraction(left, xMax, plotWidth, it.ageDays),
                            subtractFraction(bottom, yMax, plotHeight, it.separationDeg ?: 180.0)
                        )
                    }, colors.axisColor, solidStroke, limitEffect)
                }
            }
            if (ChartLayer.CURRENT in layers) {
                // The curve is rebuilt on every draw from the section, not taken from the
                // remembered curves.
                val curve = buildCurve(section, null)
                curve?.let { f ->
                    drawPath(MoonModel.ageSteps.map {
                        Offset(addFraction(left, xMax, plotWidth, it), subtractFraction(bottom, yMax, plotHeight, f(it)))
                    }, colors.curveColor, solidStroke, null)
                }
            }
            if (ChartLayer.SUGGESTED in layers) {
                // This uses the section's suggested curve and shares the null-means-skip rule of the
                // current curve.
                val curve = buildCurve(section, section.curve)
                curve?.let { f ->
                    drawPath(MoonModel.ageSteps.map {
                        Offset(addFraction(left, xMax, plotWidth, it), subtractFraction(bottom, yMax, plotHeight, f(it)))
                    }, colors.curveColor, solidStroke, dashEffect)
                }
            }
        }
        SlotSortMode.SEPARATION -> {
            // A dashed horizontal line at the reference percentage, drawn across the full plot
            // width.
            val dashedY = subtractFraction(bottom, yMax, plotHeight, referencePercent.toDouble())
            drawLine(colors.axisColor, Offset(left, dashedY), Offset(left + plotWidth, dashedY),
                strokeWidth = 1f, pathEffect = dashEffect)
            // Curve index i takes bandColors[i], so curves must not outnumber the band colours.
            for ((index, curve) in curves.withIndex()) {
                drawPath(curve.map {
                    Offset(addFraction(left, xMax, plotWidth, it.first), subtractFraction(bottom, yMax, plotHeight, it.second))
                }, colors.bandColors[index], solidStroke, null)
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
    selection: MutableState<MoonSub?>
) {
    val dotRadius = 3.dp.toPx()
    when (mode) {
        // Dots appear only when the DOTS layer is on, coloured by efficiency; the assertion throws
        // for a sub without one.
        SlotSortMode.AGE -> if (ChartLayer.DOTS in layers) subs.forEach { sub ->
            drawCircle(
                colors.qualityColor(sub.efficiency!!.toFloat()),
                dotRadius,
                Offset(addFraction(left, xMax, plotWidth, xOf(sub)), subtractFraction(bottom, yMax, plotHeight, yOf(sub)))
            )
        }
        SlotSortMode.SEPARATION -> subs.forEach { sub ->
            drawCircle(
                colors.bandColors[MoonTextFormatter.litBandOf(sub.geometry.illumination)],
                dotRadius,
                Offset(addFraction(left, xMax, plotWidth, xOf(sub)), subtractFraction(bottom, yMax, plotHeight, yOf(sub)))
            )
        }
    }
    // The selection ring is drawn last, 2 dp outside a dot, at the selected sub's plotted
    // position.
    selection.value?.let { sub ->
        drawCircle(colors.axisColor, dotRadius + 2.dp.toPx(),
            Offset(addFraction(left, xMax, plotWidth, xOf(sub)), subtractFraction(bottom, yMax, plotHeight, yOf(sub))),
            style = Stroke(width = 1.dp.toPx()))
    }
}

private fun AwaitPointerEventScope.selectCellFromTap(
    event: PointerEvent,
    rect: FloatArray,
    xSegments: Int,
    ySegments: Int,
    selectedCell: MutableState<Pair<Int, Int>?>,
) {
    // Without a pointer change there is no position, and the selection is left as it was.
    val position = event.changes.firstOrNull()?.position ?: return
    // A plot not yet laid out, or a pointer outside the rectangle, clears the selection.
    if (rect[2] <= 0f || rect[3] <= 0f ||
        position.x < rect[0] || position.x > rect[0] + rect[2] ||
        position.y < rect[1] || position.y > rect[1] + rect[3]
    ) {
        selectedCell.value = null
        return
    }
    // For example, a rect of [50, 12, 480, 180] with 30×5 segments and a pointer at (290, 30)
    // gives sx = 15 and sy = 0, which flips to row 4. Clamping keeps a pointer on the far edges
    // inside the last cell.
    val sxRaw = ((position.x - rect[0]) / rect[2] * xSegments).toInt().coerceIn(0, xSegments - 1)
    val syRaw = ((position.y - rect[1]) / rect[3] * ySegments).toInt().coerceIn(0, ySegments - 1)
    // Screen top is the highest row.
    val syBottom = (ySegments - 1) - syRaw
    selectedCell.value = sxRaw to syBottom
}

private fun AwaitPointerEventScope.clearCellSelection(selectedCell: MutableState<Pair<Int, Int>?>) {
    // Exit events always clear the cell, whatever their position.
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
    // The left padding comes from the label scale and a 56 dp base, instead of from
    // ChartInsets.left as the other charts use.
    val leftPadding = AxisMetrics.instance.paddedSpan(scale, 56f).dp.toPx()
    val top = topPadding.toPx()
    val axisY = size.height - ChartInsets.bottom(scale).dp.toPx()
    val plotWidth = size.width - leftPadding - rightPadding.toPx()
    val plotHeight = axisY - top
    // Plot rectangle, read back by the pointer handlers.
    rect[0] = leftPadding; rect[1] = top; rect[2] = plotWidth; rect[3] = plotHeight
    // The rectangle is stored before this check, so a too-small canvas leaves a non-positive width
    // or height that selectCellFromTap treats as no hit.
    if (plotWidth <= 0f || plotHeight <= 0f) return
    val cellWidth = plotWidth / xSegments
    val cellHeight = plotHeight / ySegments
    for (x in 0 until xSegments) {
        for (y in 0 until ySegments) {
            val value = grid[x][y]
            // A null cell takes the avoid colour; any other value maps inversely to quality, so
            // 45° gives 0.75 and 180° gives 0.
            val color = if (value == null) colors.avoidColor else colors.qualityColor((1.0 - value / 180.0).toFloat())
            drawRect(
                color,
                topLeft = Offset(leftPadding + x * cellWidth, top + (ySegments - 1 - y) * cellHeight),
                size = Size(cellWidth + 0.5f, cellHeight + 0.5f),
            )
        }
    }
    for (y in 0 until ySegments) {
        val rowLabel = textMeasurer.measure(MoonTextFormatter.describeAltitudeBandAt(y), textStyle)
        // Each band label is centered vertically on its row, using the same bottom-up order as the
        // cells.
        val centerY = top + (ySegments - 1 - y + 0.5f) * cellHeight
        drawText(
            rowLabel,
            topLeft = Offset(
                leftPadding - rowLabel.size.width - 4.dp.toPx(),
                centerY - rowLabel.size.height / 2f,
            ),
        )
    }
    for ((age, markText) in MoonTextFormatter.ageTicks) {
        // Position within a synodic month of 29.53059 days.
        val markX = leftPadding + (age / 29.53059).toFloat().coerceIn(0f, 1f) * plotWidth
        // Age marks are only 3 dp ticks below the axis line, with no full grid lines over the
        // cells.
        drawLine(colors.axisLine, Offset(markX, axisY), Offset(markX, axisY + 3.dp.toPx()), strokeWidth = 1f)
        val markLabel = textMeasurer.measure(markText, textStyle)
        val labelX = (markX - markLabel.size.width / 2f).coerceIn(0f, size.width - markLabel.size.width)
        drawText(markLabel, topLeft = Offset(labelX, axisY + 3.dp.toPx()))
    }
    drawLine(colors.axisLine, Offset(leftPadding, axisY), Offset(leftPadding + plotWidth, axisY), strokeWidth = 1f)
    drawAxisTitles(textMeasurer, textStyle, xAxisTitle, yAxisTitle, leftPadding, plotWidth, top, axisY, 3f)
    // The outline uses the same flipped row arithmetic as the cells, so it frames exactly the
    // selected cell.
    cellSelectedCell.value?.let { (s0, sId) ->
        drawRect(
            colors.axisLine,
            topLeft = Offset(leftPadding + s0 * cellWidth, top + (ySegments - 1 - sId) * cellHeight),
            size = Size(cellWidth, cellHeight),
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}

@Composable
public fun MoonEfficiencyChart(section: MoonSection,
    filter: MoonFilterView,
    kind: SlotSortMode,
    thresholdPct: Int,
    modifier: Modifier = Modifier) {
  // Only usable subs carry an efficiency, which the dots' colour and the readout need.
  val subs = remember(filter) { filter.visibleSubs }
  val colors = LocalAppColors.current
  val textMeasurer = rememberTextMeasurer()
  val labelStyle = TextStyle(color = colors.axisLabel, fontSize = chartLabelFontSize)
  // The selection resets whenever the filter or the mode changes, so it never points at a sub from
  // an older list.
  val selected = remember(filter, kind) { mutableStateOf<MoonSub?>(null) }
  // Plot rectangle shared between drawing, which writes it, and the pointer handler, which reads
  // it; it stays all zero until the first draw.
  val plotBounds = remember { FloatArray(4) }
  val sorted = remember(subs, kind) {
    // The y range is 180° in AGE mode; otherwise MoonTextFormatter derives it from the subs.
    if (kind === SlotSortMode.AGE) 180.0 else MoonTextFormatter.yCeiling(subs)
  }
  // The x range is one synodic month of Moon age, or 180° of separation.
  val xDomain = if (kind === SlotSortMode.AGE) 29.53059 else 180.0
  // AGE plots separation against Moon age; SEPARATION plots efficiency (%) against separation.
  val keyOf: Function1<MoonSub, Double> = if (kind === SlotSortMode.AGE) MoonSub::getMoonAge else MoonSub::getSeparation
  val ord: Function1<MoonSub, Double> = if (kind === SlotSortMode.AGE) MoonSub::getSeparation else MoonSub::getEfficiencyPercent
  val fitScale = filter.fit.scale
  // Base layers are always present; the section adds its own, with no table build.
  val layers = MoonTextFormatter.baseChartLayers + MoonTextFormatter.chartLayersFor(section, null)
  // Model grid over 48 Moon-age rows and 36 separation columns
  val shading = remember(section, filter, kind) {
    // Shading is built only in AGE mode, with a fit scale and the SHADING layer; otherwise the
    // heatmap is null and skipped.
    if (kind === SlotSortMode.AGE && fitScale != null &&
        layers.contains(ChartLayer.SHADING)) {
      Array(48) { row ->
        val phaseAngle = MoonBrightness.phaseAngleFromAge((row + 0.5) * 29.53059 / 48)
        DoubleArray(36) { col ->
          MoonModel.efficiency(fitScale, phaseAngle, (col + 0.5) * 180.0 / 36,
              section.moonAltDeg, section.targetAltDeg)
        }
      }
    } else {
      null
    }
  }
  // One model curve per phase band
  val curves = remember(section, filter, kind) {
    // Curves exist only in SEPARATION mode with a fit scale, one for each entry of bandRanges.
    if (kind === SlotSortMode.SEPARATION && fitScale != null) {
      MoonTextFormatter.bandRanges.indices.map { band ->
        MoonTextFormatter.efficiencyCurve(fitScale, band, section)
      }
    } else {
      emptyList()
    }
  }
  val labelWidth = rememberLabelHeightDp(textMeasurer, labelStyle).value
  val chartHeight = ChartInsets.height(0f, labelWidth, 180f).dp
  val (xTitle, yTitle) = MoonTextFormatter.chartAxisLabels(kind === SlotSortMode.AGE)
  Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
    val title = if (kind === SlotSortMode.AGE) "Separation against Moon age" else "Efficiency against separation"
    Text(  title,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.secondary)
    val sel = selected.value
    // With a sub selected, the hover text describes it; otherwise a fixed explanation for the
    // current mode is shown.
    val text = sel?.let { MoonTextFormatter.describeObservation(it) }
        ?: if (kind === SlotSortMode.AGE)
          "This filter's subs by Moon age and separation; shading and limit are the model"
        else
          "Efficiency against separation: a model line per phase band, subs in its color"
    HoverTip(text,
        Modifier.fillMaxWidth().height(chartHeight)) {
      EfficiencyChartLayer(chartHeight, plotBounds, xDomain, sorted, selected,
          subs, keyOf, ord, labelWidth, shading, colors, kind, textMeasurer,
          labelStyle, xTitle, yTitle, layers, filter, section, thresholdPct, curves)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      MoonLegend(kind, layers, colors, section, filter)
    }
  }
}

/**
 * A list of fewer than two points draws nothing; the rest are joined by straight segments from the
 * first point.
 */
private fun DrawScope.drawPath(pts: List<Offset>, color: Color, width: Float, pathEffect: PathEffect?) {
    if (pts.size < 2) return
    val path = Path().apply {
        moveTo(pts[0].x, pts[0].y)
        pts.drop(1).forEach { lineTo(it.x, it.y) }
    }
    drawPath(path, color, style = Stroke(width = width, pathEffect = pathEffect))
}

@Composable
fun MoonTableGrid(
    build: MoonTableBuild,
    modifier: Modifier = Modifier,
) {
    // Uses only the build's cells.
    MoonTableGrid(build.cells, modifier)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MoonTableGrid(
    cells: List<List<Double?>>,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = colors.textMuted, fontSize = chartLabelFontSize)
    // One vertical segment for each altitude band plus one more; the outer index of cells runs
    // across.
    val columns = MoonReportBuilder.altitudeBands.size + 1
    val rows = cells.size
    // The hover cell resets when the cells change, so a stale index is not used against a new
    // table.
    val hoverCell = remember(cells) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Plot area: left, top, width, height
    val bounds = remember { FloatArray(4) }
    val labelH = rememberLabelHeightDp(measurer, labelStyle).value
    // 18 dp a Moon-altitude row, plus room for the axis labels.
    val gridHeight = ChartInsets.height(0f, labelH, columns * 18f).dp
    val (xTitle, yTitle) = MoonTextFormatter.altitudeAxisLabels()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            "Separation needed by Moon age and altitude (model)",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.secondary,
        )
        val description =
            hoverCell.readHoverCell()?.let { (row, col) ->
                MoonTextFormatter.describeCellThreshold(cells, row, col)
            } ?: "The model's required separation per Moon age (across) and Moon altitude (rows), at the floor"
        HoverTip(description, Modifier.fillMaxWidth().height(gridHeight)) {
            MoonTableCanvas(
                gridHeight,
                bounds,
                hoverCell,
                rows,
                columns,
                labelH,
                cells,
                colors,
                measurer,
                labelStyle,
                xTitle,
                yTitle
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MoonTableLegend(colors)
        }
    }
}

/** The table's cells on a canvas: a tap or hover selects a cell and leaving clears it. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun MoonTableCanvas(
    height: Dp,
    bounds: FloatArray,
    selectedCell: MutableState<Pair<Int, Int>?>,
    rows: Int,
    columns: Int,
    labelScale: Float,
    cells: List<List<Double?>>,
    colors: ChartColors,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    xTitle: String,
    yTitle: String,
) {
    // Only pointer Move and Exit are handled: moving selects the cell under the pointer and
    // leaving clears it.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .onPointerEvent(PointerEventType.Move) { selectCellFromTap(it, bounds, rows, columns, selectedCell) }
            .onPointerEvent(PointerEventType.Exit) { clearCellSelection(selectedCell) },
    ) {
        drawMoonEfficiencyGrid(
            labelScale, bounds, rows, columns, cells, colors, measurer, labelStyle, xTitle, yTitle, selectedCell,
        )
    }
}

@Composable
private fun MoonTableLegend(colors: ChartColors) {
    val style = MaterialTheme.typography.labelSmall
    Text("\u25a0 Separation needed (0\u00b0 to 180\u00b0)", color = colors.qualityColor(0.5f), style = style)
    Text("\u25a0 Avoid", color = colors.avoidColor, style = style)
}

private fun addFraction(
    origin: Float,
    dataSpan: Double,
    pxSpan: Float,
    value: Double,
): Float = origin + (value / dataSpan).toFloat().coerceIn(0f, 1f) * pxSpan

private fun subtractFraction(
    origin: Float,
    dataSpan: Double,
    pxSpan: Float,
    value: Double,
): Float = origin - (value.coerceIn(0.0, dataSpan) / dataSpan).toFloat() * pxSpan

private fun MutableState<MoonSub?>.read(): MoonSub? = value

private fun MutableState<MoonSub?>.write(v: MoonSub?) {
    value = v
}

private fun MutableState<Pair<Int, Int>?>.readHoverCell(): Pair<Int, Int>? = value

private fun MutableState<Pair<Int, Int>?>.writeHoverCell(v: Pair<Int, Int>?) {
    value = v
}

private fun MoonSub.getMoonAge(): Double = geometry.ageDays

private fun MoonSub.getSeparation(): Double = geometry.separationDeg

/**
 * Throws if efficiency is null. An efficiency of 0.25 gives 25.
 */
private fun MoonSub.getEfficiencyPercent(): Double = efficiency!! * 100

// Maps the pointer position into data space and selects the nearest point.
private fun updateSelection(
    bounds: FloatArray,
    xSpan: Double,
    ySpan: Double,
    points: List<MoonSub>,
    xOf: (MoonSub) -> Double,
    yOf: (MoonSub) -> Double,
    selection: MutableState<MoonSub?>,
    event: PointerEvent,
) {
    // Without a pointer change the selection is kept.
    val change = event.changes.firstOrNull() ?: return
    val position = change.position
    // The width and height are floored at 1 so that the all-zero bounds present before the first
    // draw cause no division by zero.
    val width = bounds[2].coerceAtLeast(1f).toDouble()
    val height = bounds[3].coerceAtLeast(1f).toDouble()
    val x = (position.x - bounds[0]) / width * xSpan
    // y is measured up from the plot bottom, matching subtractFraction, so a pointer at the bottom
    // edge maps to 0.
    val y = (bounds[1] + height - position.y) / height * ySpan
    // The pixels per data unit on each axis go along with the 8.0 argument, so nearestSub can
    // compare distances on screen.
    selection.write(
        MoonTextFormatter.nearestSub(points, x, y, xOf, yOf, width / xSpan, height / ySpan, 8.0)
    )
}

private fun clearSelection(
    selection: MutableState<MoonSub?>,
    event: PointerEvent,
) {
    // Clears regardless of the event's content.
    selection.write(null)
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun EfficiencyChartLayer(
    chartHeight: Dp,
    plotBounds: FloatArray,
    xMax: Double,
    yMax: Double,
    selection: MutableState<MoonSub?>,
    subs: List<MoonSub>,
    xOf: (MoonSub) -> Double,
    yOf: (MoonSub) -> Double,
    labelScale: Float,
    heatmap: Array<DoubleArray>?,
    colors: ChartColors,
    sortMode: SlotSortMode,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    xTitle: String,
    yTitle: String,
    visibleLayers: Set<ChartLayer>,
    filter: MoonFilterView,
    section: MoonSection,
    referencePercent: Int,
    curves: List<List<Pair<Double, Double>>>,
) {
    // The Move handler maps the pointer through plotBounds as written by the last draw, so the hit
    // test matches what is on screen.
    val chartModifier = Modifier
        .fillMaxWidth()
        .height(chartHeight)
        .onPointerEvent(PointerEventType.Move) { event ->
            updateSelection(plotBounds, xMax, yMax, subs, xOf, yOf, selection, event)
        }
        .onPointerEvent(PointerEventType.Exit) { event ->
            clearSelection(selection, event)
        }

    // drawMoonEfficiencyChart gets the same selection state that the pointer handlers write, so a
    // hover change reaches the drawn chart.
    Canvas(modifier = chartModifier) {
        drawMoonEfficiencyChart(
            labelScale,
            plotBounds,
            heatmap,
            sortMode,
            yMax,
            colors,
            textMeasurer,
            labelStyle,
            xTitle,
            yTitle,
            visibleLayers,
            filter,
            section,
            subs,
            xOf,
            yOf,
            referencePercent,
            curves,
            xMax,
            selection,
        )
    }
}

@Composable
private fun MoonLegend(
    sortMode: SlotSortMode,
    visibleLayers: Set<ChartLayer>,
    colors: ChartColors,
    section: MoonSection,
    filter: MoonFilterView,
) {
    val style = MaterialTheme.typography.labelSmall
    when (sortMode) {
        SlotSortMode.SEPARATION -> {
            // One line of legend per band range, coloured like the band curves and dots drawn in
            // SEPARATION mode.
            MoonTextFormatter.bandRanges.indices.forEach { i ->
                Text(
                    text = "— ${MoonTextFormatter.describeBandRange(i)}",
                    color = colors.bandColors[i],
                    style = style,
                )
            }
        }
        SlotSortMode.AGE -> {
            if (ChartLayer.DOTS in visibleLayers) {
                Text(text = "● Subs (color = efficiency)", color = colors.dotColor, style = style)
            }
            if (ChartLayer.CURRENT in visibleLayers) {
                Text(
                    text = MoonTextFormatter.describeCurveSource(section),
                    color = colors.curveColor,
                    style = style,
                )
            }
            // The suggested entry appears only when the layer is on and the formatter returns a
            // label.
            if (ChartLayer.SUGGESTED in visibleLayers) {
                MoonTextFormatter.describeSuggestedSource(section)?.let { suggested ->
                    Text(
                        text = suggested,
                        color = colors.curveColor,
                        style = style,
                    )
                }
            }
            // The limit entry needs a contour, matching drawCurves, which draws the limit only
            // when the contour exists.
            if (ChartLayer.LIMIT in visibleLayers && filter.contour != null) {
                Text(
                    text = MoonTextFormatter.describeLimitAtThreshold(filter),
                    color = colors.limitColor,
                    style = style,
                )
            }
        }
    }
}

