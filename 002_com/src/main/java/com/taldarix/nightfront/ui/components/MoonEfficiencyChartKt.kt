package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.MoonBrightness
import com.taldarix.nightfront.ninalog.MoonAgeBand
import com.taldarix.nightfront.ninalog.MoonChartPoint
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonModel
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSub
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.theme.ChartColors
import com.taldarix.nightfront.theme.LocalAppColors
import com.taldarix.nightfront.ui.ChartLayer
import com.taldarix.nightfront.ui.MoonChartMath
import com.taldarix.nightfront.ui.MoonTextFormatter

private val topPadding: Dp = 8.0F.dp

private val rightPadding: Dp = 12.dp

@Composable
public fun MoonEfficiencyChart(section: MoonSection,
    filter: MoonFilterView,
    kind: SlotSortMode,
    thresholdPct: Int,
    modifier: Modifier = Modifier) {
  val subs = remember(filter) { filter.subs }
  val colors = LocalAppColors.current
  val textMeasurer = rememberTextMeasurer()
  val labelStyle = TextStyle(color = colors.axisLabel, fontSize = chartLabelFontSize)
  // Keyed on filter and kind, so switching either clears the selected sub.
  val selected = remember(filter, kind) { mutableStateOf<MoonSub?>(null) }
  val plotBounds = remember { FloatArray(4) }
  val sorted = remember(subs, kind) {
    // This holds the y-axis maximum: a fixed 180 for separation in AGE mode, otherwise derived
    // from the subs.
    if (kind === SlotSortMode.AGE) 180.0 else MoonTextFormatter.computeYAxisMax(subs)
  }
  // One synodic month of Moon age in AGE mode, otherwise 180 degrees of separation.
  val xDomain = if (kind === SlotSortMode.AGE) 29.53059 else 180.0
  val keyOf: Function1<MoonSub, Double> = if (kind === SlotSortMode.AGE) ::getAltitudeMax else ::getSeparationPercent
  val ord: Function1<MoonSub, Double> = if (kind === SlotSortMode.AGE) ::altitudeOf else ::getMoonAge
  val fitScale = filter.fit.scale
  val layers = MoonTextFormatter.visibleLayers()
  // Model grid over 48 Moon-age rows and 36 separation columns
  val shading = remember(section, filter, kind) {
    // The grid is built only for AGE mode with a fitted scale and the shading layer visible.
    // Otherwise it stays null.
    if (kind === SlotSortMode.AGE && fitScale != null &&
        layers.contains(MoonTextFormatter.ChartLayer.SHADING)) {
      Array(48) { row ->
        val brightness = MoonBrightness.illuminationForAge((row + 0.5) * 29.53059 / 48)
        DoubleArray(36) { col ->
          MoonModel.efficiency(fitScale, brightness, (col + 0.5) * 180.0 / 36,
              section.baseline, section.falloff)
        }
      }
    } else {
      null
    }
  }
  // One model curve per phase band
  val curves = remember(section, filter, kind) {
    // Curves are built only in SEPARATION mode with a fit, one per phase band index. The result is
    // empty otherwise.
    if (kind === SlotSortMode.SEPARATION && fitScale != null) {
      MoonTextFormatter.phaseBands().indices.map { band ->
        MoonTextFormatter.bandCurve(fitScale, band, section)
      }
    } else {
      emptyList()
    }
  }
  val labelWidth = axisLabelWidth(textMeasurer, labelStyle)
  val chartHeight = ChartGeometry.plotHeight(0.0F, labelWidth).dp
  val (yTitle, xTitle) = MoonTextFormatter.chartAxisLabels(kind === SlotSortMode.AGE)
  Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
    val title = if (kind === SlotSortMode.AGE) "Separation against Moon age" else "Efficiency against separation"
    Text(  title,
        style = MaterialTheme.typography.n(),
        color = MaterialTheme.colorScheme.f())
    val sel = selected.value
    // A selected sub's description replaces the mode's default caption.
    val text = sel?.let { MoonTextFormatter.describeObservation(it) }
        ?: if (kind === SlotSortMode.AGE)
          "This filter's subs by Moon age and separation; shading and limit are the model"
        else
          "Efficiency against separation: a model line per phase band, subs in its color"
    HoverTip(text,
        Modifier.fillMaxWidth().height(chartHeight)) {
      EfficiencyChartLayer(chartHeight, plotBounds, xDomain, sorted, selected,
          subs, keyOf, ord, labelWidth, shading, colors, kind, textMeasurer,
          labelStyle, yTitle, xTitle, layers, filter, section, thresholdPct, curves)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      MoonLegend(kind, layers, colors, section, filter)
    }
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

private fun DrawScope.drawPath(pts: List<Offset>, color: Color, width: Float, pathEffect: PathEffect?) {
    // A single point or an empty list draws no line.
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
    MoonTableGrid(build.cells, modifier)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MoonTableGrid(
    cells: List<List<Double>>,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = colors.textMuted, fontSize = ChartLabelSize)
    val columns = MoonAgeBand.all().size + 1
    val rows = cells.size
    // Keyed on cells, so a new table clears any hovered cell.
    val hoverCell = remember(cells) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Plot area: left, top, width, height
    val bounds = remember { FloatArray(4) }
    val labelH = rememberLabelHeight(measurer, labelStyle)
    val gridHeight = MoonTableMetrics.gridHeight(columns, labelH).dp
    val (xTitle, yTitle) = MoonChartMath.axisTitles()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            "Separation needed by Moon age and altitude (model)",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.secondary,
        )
        // With nothing hovered, this falls back to a summary of the whole table.
        val description =
            hoverCell.readHoverCell()?.let { (row, col) ->
                MoonChartMath.cellDescription(cells, row, col)
            } ?: "The model's required separation per Moon age (across) and Moon altitude (rows), at the floor"
        DescribedChart(description, Modifier.fillMaxWidth().height(gridHeight)) {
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

/**
 * Clamps the fraction to 0..1, so values past the span stop at the far edge.
 */
private fun addFraction(
    origin: Float,
    dataSpan: Double,
    pxSpan: Float,
    value: Double,
): Float = origin + (value / dataSpan).toFloat().coerceIn(0f, 1f) * pxSpan

/**
 * Measures upward from a bottom origin and clamps the value, not the fraction. With origin 200,
 * span 10, 100 px and value 5, this gives 150.
 */
private fun subtractFraction(
    origin: Float,
    dataSpan: Double,
    pxSpan: Float,
    value: Double,
): Float = origin - (value.coerceIn(0.0, dataSpan) / dataSpan).toFloat() * pxSpan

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

private fun MutableState<MoonChartPoint?>.read(): MoonChartPoint? = value

private fun MutableState<MoonChartPoint?>.write(v: MoonChartPoint?) {
    value = v
}

private fun MutableState<Pair<Int, Int>?>.readHoverCell(): Pair<Int, Int>? = value

private fun MutableState<Pair<Int, Int>?>.writeHoverCell(v: Pair<Int, Int>?) {
    value = v
}

private fun MoonChartPoint.getMoonAge(): Double = position.moonAge

private fun MoonChartPoint.getAltitudeMax(): Double = position.altitude

private fun MoonChartPoint.getAltitude(): Double = position.altitude

/**
 * Throws if separation is null. A separation of 0.25 gives 25.
 */
private fun MoonChartPoint.getSeparationPercent(): Double = separation!! * 100

// Maps the pointer position into data space and selects the nearest point.
private fun updateSelection(
    bounds: FloatArray,
    xSpan: Double,
    ySpan: Double,
    points: List<MoonChartPoint>,
    xOf: (MoonChartPoint) -> Double,
    yOf: (MoonChartPoint) -> Double,
    selection: MutableState<MoonChartPoint?>,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    // An event with no pointer changes leaves the current selection as it is.
    val change = event.changes.firstOrNull() ?: return
    val position = change.position
    // Bounds start as zeros, so the minimum of 1 px keeps the divisions finite before any size is
    // known.
    val width = bounds[2].coerceAtLeast(1f).toDouble()
    val height = bounds[3].coerceAtLeast(1f).toDouble()
    val x = (position.x - bounds[0]) / width * xSpan
    // Screen y grows downward but data y grows upward, so the offset is taken from the bottom
    // edge. With top 10, height 100 and pointer y 60, y is (110 - 60) / 100 = 0.5 of ySpan.
    val y = (bounds[1] + height - position.y) / height * ySpan
    selection.write(
        MoonChartMath.nearestPoint(points, x, y, xOf, yOf, width / xSpan, height / ySpan, 8.0)
    )
}

private fun clearSelection(
    selection: MutableState<MoonChartPoint?>,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    selection.write(null)
}

/**
 * The opt-in is required because onPointerEvent is an experimental Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun EfficiencyChartLayer(
    chartHeight: Dp,
    xValues: FloatArray,
    rangeMin: Double,
    rangeMax: Double,
    selection: MutableState<Selection?>,
    labels: List<String>,
    formatX: (Double) -> String,
    formatY: (Double) -> String,
    strokeWidth: Float,
    efficiencyGrid: Array<DoubleArray>,
    colors: ChartColors,
    sortMode: SlotSortMode,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    title: String,
    subtitle: String,
    visibleLayers: Set<ChartLayer>,
    filter: MoonFilterView,
    section: MoonSection,
    pixelsPerBin: Int,
    bands: List<MoonTextFormatter.EffBand>,
) {
    // Move updates the shared selection from the pointer position and Exit clears it, so the hover
    // readout does not linger after the pointer leaves the chart.
    val chartModifier = Modifier
        .fillMaxWidth()
        .height(chartHeight)
        .onPointerEvent(PointerEventType.Move) { event ->
            updateSelection(xValues, rangeMin, rangeMax, labels, formatX, formatY, selection, event)
        }
        .onPointerEvent(PointerEventType.Exit) { event ->
            clearSelection(selection, event)
        }

    // drawChart gets the same selection state that the pointer handlers write, so a hover change
    // reaches the drawn chart.
    Canvas(modifier = chartModifier) {
        drawChart(
            strokeWidth,
            xValues,
            efficiencyGrid,
            sortMode,
            rangeMax,
            colors,
            textMeasurer,
            labelStyle,
            title,
            subtitle,
            visibleLayers,
            filter,
            section,
            labels,
            formatX,
            formatY,
            pixelsPerBin,
            bands,
            rangeMin,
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
            // Each band range index also indexes colors.bandColors, so bandColors must have at
            // least as many entries as bandRanges.
            MoonTextFormatter.bandRanges.indices.forEach { i ->
                Text(
                    text = "— ${MoonTextFormatter.describeBandRange(i)}",
                    color = colors.bandColors[i],
                    style = style,
                )
            }
        }
        SlotSortMode.AGE -> {
            // In AGE mode each legend line appears only when its layer is in visibleLayers.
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
            if (ChartLayer.SUGGESTED in visibleLayers) {
                // A null description leaves out the suggested-curve line even when the layer is
                // visible.
                MoonTextFormatter.describeSuggestedCurve(section)?.let { suggested ->
                    Text(
                        text = suggested,
                        color = colors.curveColor,
                        style = style,
                    )
                }
            }
            // With no contour on the filter, the limit line is left out even if LIMIT is visible.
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
