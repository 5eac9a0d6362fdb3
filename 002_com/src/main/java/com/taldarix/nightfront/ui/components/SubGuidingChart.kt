/*
 * Draws an interactive scatter chart of guided subs, with sample lists, axis limits, ticks and the
 * outlier count all coming from ReportFormatter and GuidingChartFormatter and cached with
 * remember. The Canvas draw pass works out the plot rectangle and writes it into the shared rect
 * array. Pointer moves then hit-test against that stored rectangle through place and store the
 * nearest sub in hovered. Changing hovered recomposes the chart, which swaps the HoverTip text and
 * redraws a highlight ring, so hit testing only works once at least one draw has filled rect.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.SubGuidingFilter
import com.taldarix.nightfront.ninalog.GuidedSub
import com.taldarix.nightfront.ui.GuidingChartFormatter
import com.taldarix.nightfront.ui.ReportFormatter
import com.taldarix.nightfront.ui.PlotMetric
import com.taldarix.nightfront.theme.LocalAppColors

// Gap between the plot's right edge and the canvas edge.
private val chartPadding = 12.dp

/**
 * Scatter of the subs in [filter]: guide RMS across, the [kind] value up. Accepted subs are
 * filled dots, rejected ones rings, and subs beyond an axis limit get an arrow at the edge.
 * Hovering a dot describes that sub in the [HoverTip] note.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SubGuidingChart(
    filter: SubGuidingFilter,
    kind: PlotMetric,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when filter or kind changes; with no samples nothing is composed at all, not
    // even the title or legend.
    val samples = remember(filter, kind) { ReportFormatter.framesForMetric(filter, kind) }
    if (samples.isEmpty()) return

    val axisMax = remember(samples) { ReportFormatter.rmsAxisLimit(samples) }
    val yMax = remember(samples, kind) { ReportFormatter.metricAxisLimit(samples, kind) }
    val outside = remember(samples, kind, axisMax, yMax) {
        ReportFormatter.countOutliers(samples, kind, axisMax, yMax)
    }
    val ticks = remember(axisMax) { GuidingChartFormatter.rmsTicks(axisMax) }
    val yTicks = remember(yMax) { GuidingChartFormatter.rmsTicks(yMax) }
    val colors = LocalAppColors.current
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = colors.chartLabel, fontSize = chartLabelFontSize)
    // Keyed on filter and kind, so switching either one drops any stale hover instead of pointing
    // at a sub from the old data.
    var hovered by remember(filter, kind) { mutableStateOf<GuidedSub?>(null) }
    // Plot rectangle (left, top, width, height) from the last draw, used for hit testing.
    val rect = remember { FloatArray(4) }
    // This one measured value sets the chart height here and the left and bottom insets inside the
    // Canvas.
    val labelWidth = rememberLabelHeightDp(measurer, labelStyle).value
    val chartHeight = ChartInsets.height(0f, labelWidth, 200f).dp
    val (xTitle, yTitle) = ReportFormatter.axisLabels(kind, filter.unit)

    // Screen position of a sub's dot in the last drawn plot, or null if it has no value or nothing was drawn yet.
    fun place(sub: GuidedSub): Pair<Float, Float>? {
        val value = ReportFormatter.metricValue(sub, kind) ?: return null
        // Reads the rectangle written by the last draw pass rather than recomputing insets, so hit
        // testing matches what is on screen.
        val (left, top, width, height) = listOf(rect[0], rect[1], rect[2], rect[3])
        // The array starts as zeros, so before the first draw, or when the plot has collapsed, no
        // sub can be hovered.
        if (width <= 0f || height <= 0f) return null
        // Same clamped mapping as xAt. For example, with axisMax 2.0, left 40 and width 200, an
        // RMS of 1.0 gives x 140, and an RMS of 3.0 is clamped to 2.0 and gives x 240 on the right
        // edge.
        val x = left + (ReportFormatter.rmsValue(sub).coerceAtMost(axisMax) / axisMax).toFloat() * width
        // Screen y grows downward, so the value is subtracted from the bottom edge and a value
        // equal to yMax lands on the top edge.
        val y = top + height - (value.coerceAtMost(yMax) / yMax).toFloat() * height
        return x to y
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            ReportFormatter.chartTitle(kind, filter.unit),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.secondary,
        )
        // A hovered sub shows its description, flagged when it lies beyond an axis limit;
        // otherwise a fixed hint matching the metric is shown.
        val active = hovered?.let {
            ReportFormatter.describeFrame(it, filter.unit, ReportFormatter.isOutlier(it, kind, axisMax, yMax))
        } ?: if (kind == PlotMetric.FWHM)
            "Each sub's star size (PixInsight's FWHM, pixels) by the guide RMS during its exposure; hover a dot for the sub"
        else
            "Each sub's star elongation (0 round, toward 1 stretched) by the guide RMS during its exposure; hover a dot for the sub"
        HoverTip(active, Modifier.fillMaxWidth().height(chartHeight)) {
            Canvas(
                Modifier.fillMaxWidth().height(chartHeight)
                    .onPointerEvent(PointerEventType.Move) { event ->
                        val change = event.changes.firstOrNull() ?: return@onPointerEvent
                        // Positions are in canvas pixels, and the 8 dp pick radius is converted to
                        // pixels to match.
                        hovered = ReportFormatter.nearestFrame(samples, ::place, change.position.x, change.position.y, 8.dp.toPx())
                    }
                    .onPointerEvent(PointerEventType.Exit) { hovered = null },
            ) {
                // Insets must match the ones used when rect is read in place; top is a fixed 8 dp
                // and the right side keeps chartPadding.
                val left = ChartInsets.left(labelWidth).dp.toPx()
                val top = 8.dp.toPx()
                val bottom = size.height - ChartInsets.bottom(labelWidth).dp.toPx()
                val plotWidth = size.width - left - chartPadding.toPx()
                val plotHeight = bottom - top
                // Stored before the size check, so a collapsed plot also leaves place returning
                // null.
                rect[0] = left
                rect[1] = top
                rect[2] = plotWidth
                rect[3] = plotHeight
                if (plotWidth <= 0f || plotHeight <= 0f) return@Canvas

                // Must stay in step with place, or hover hits will drift away from the drawn dots.
                fun xAt(rms: Double): Float = left + (rms.coerceAtMost(axisMax) / axisMax).toFloat() * plotWidth
                fun yAt(value: Double): Float = bottom - (value.coerceAtMost(yMax) / yMax).toFloat() * plotHeight

                // Each horizontal grid line gets its label right-aligned 4 dp left of the plot and
                // centred vertically on the line.
                for (tick in yTicks) {
                    val y = yAt(tick)
                    drawLine(colors.chartGrid, Offset(left, y), Offset(left + plotWidth, y), strokeWidth = 1f)
                    val tickLabel = measurer.measure(GuidingChartFormatter.formatTick(tick), labelStyle)
                    drawText(
                        tickLabel,
                        topLeft = Offset(
                            left - tickLabel.size.width - 4.dp.toPx(),
                            y - tickLabel.size.height / 2f,
                        ),
                    )
                }
                for (tick in ticks) {
                    val x = xAt(tick)
                    drawLine(colors.chartGrid, Offset(x, top), Offset(x, bottom), strokeWidth = 1f)
                    val tickLabel = measurer.measure(GuidingChartFormatter.formatTick(tick), labelStyle)
                    drawText(
                        tickLabel,
                        topLeft = Offset(
                            (x - tickLabel.size.width / 2f).coerceIn(0f, size.width - tickLabel.size.width),
                            bottom + 2.dp.toPx(),
                        ),
                    )
                }
                // Axes are drawn after the grid so they sit on top of it.
                drawLine(colors.chartAxis, Offset(left, top), Offset(left, bottom), strokeWidth = 1f)
                drawLine(colors.chartAxis, Offset(left, bottom), Offset(left + plotWidth, bottom), strokeWidth = 1f)
                drawAxisTitles(measurer, labelStyle, xTitle, yTitle, left, plotWidth, top, bottom)

                val dotRadius = 3.dp.toPx()
                // Rejected subs last, so they sit on top of accepted ones.
                for (sub in samples.sortedBy { it.sub.rejected }) {
                    // Subs without a metric value are skipped, matching place, so they can neither
                    // be drawn nor hovered.
                    val value = ReportFormatter.metricValue(sub, kind) ?: continue
                    val center = Offset(xAt(ReportFormatter.rmsValue(sub)), yAt(value))
                    val color = if (sub.sub.rejected) colors.rejectedColor else colors.acceptedColor
                    when {
                        ReportFormatter.isOutlier(sub, kind, axisMax, yMax) ->
                            drawClipArrow(color, dotRadius, center, ReportFormatter.rmsValue(sub) > axisMax + 1e-9)
                        sub.sub.rejected ->
                            drawCircle(color, dotRadius, center, style = Stroke(1.5.dp.toPx()))
                        else ->
                            drawCircle(color, dotRadius, center)
                    }
                }
                // Drawn last at twice the dot radius so the ring encircles the hovered marker
                // above all the other dots.
                hovered?.let { sub ->
                    val value = ReportFormatter.metricValue(sub, kind) ?: return@let
                    drawCircle(
                        colors.chartAxis,
                        dotRadius * 2f,
                        Offset(xAt(ReportFormatter.rmsValue(sub)), yAt(value)),
                        style = Stroke(1f),
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("● Accepted", color = colors.acceptedColor, style = MaterialTheme.typography.labelSmall)
            Text("○ Rejected", color = colors.rejectedColor, style = MaterialTheme.typography.labelSmall)
            // The note is shown only when pinnedNote returns text for the outlier count.
            ReportFormatter.pinnedNote(outside)?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
            }
        }
    }
}

// Marks a sub beyond an axis limit: a triangle pointing right past the RMS limit, otherwise up.
private fun DrawScope.drawClipArrow(color: Color, radius: Float, center: Offset, pointsRight: Boolean) {
    // The tip is 1.3 radii ahead and the base is 0.9 behind, spanning 1.2 radii each side. With a
    // radius of 3 px the tip sits 3.9 px right of the centre and the base 2.7 px left of it, from
    // 3.6 px above to 3.6 px below.
    val path = if (pointsRight) {
        Path().apply {
            moveTo(center.x + radius * 1.3f, center.y)
            lineTo(center.x - radius * 0.9f, center.y - radius * 1.2f)
            lineTo(center.x - radius * 0.9f, center.y + radius * 1.2f)
            close()
        }
    } else {
        Path().apply {
            moveTo(center.x, center.y - radius * 1.3f)
            lineTo(center.x - radius * 1.2f, center.y + radius * 0.9f)
            lineTo(center.x + radius * 1.2f, center.y + radius * 0.9f)
            close()
        }
    }
    // Always filled, so for clipped subs only the colour tells accepted from rejected.
    drawPath(path, color)
}
