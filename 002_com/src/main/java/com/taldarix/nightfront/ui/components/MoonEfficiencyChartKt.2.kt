package com.taldarix.nightfront.ui.components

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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.MoonAgeBand
import com.taldarix.nightfront.ninalog.MoonChartPoint
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ui.MoonChartMath
import com.taldarix.nightfront.theme.LocalAppColors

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
