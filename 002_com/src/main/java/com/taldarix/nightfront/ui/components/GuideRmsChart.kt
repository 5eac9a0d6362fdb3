/*
 * Draws one night's guiding RMS as a Compose canvas chart with a hover read-out and a legend row.
 * GuideRmsMath supplies every derived value: the windows that have an axis value, the x range, the
 * seeing points, the y top and the ticks. Each is remembered against its inputs, so it is
 * recomputed only when those inputs change. The draw pass writes the plot geometry into a shared
 * four-element FloatArray, and the Move handler reads it back to turn a pointer x into an axis
 * value and find the nearest window or seeing point. The two hover states then choose the tooltip
 * text and a vertical marker line on the next draw.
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
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.ConditionsSample
import com.taldarix.nightfront.ninalog.GuideNight
import com.taldarix.nightfront.ninalog.GuideWindow
import com.taldarix.nightfront.ui.GuideRmsAxis
import com.taldarix.nightfront.ui.GuideRmsMath
import com.taldarix.nightfront.theme.LocalAppColors
import kotlin.math.abs

/**
 * Right-hand gap between the plot area and the canvas edge; the left gap instead comes from
 * ChartInsets so it leaves room for the y labels and title.
 */
private val axisPadding = 12.dp

/**
 * Canvas chart of each guide window's RMS (total, RA and Dec) for one night, plotted against
 * time or altitude. When [seeing] yields points, their FWHM is drawn as diamonds on the same
 * axis. Values above the top of the axis are drawn as triangles at the top edge, and hovering
 * a mark shows its figures in the tooltip.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GuideRmsChart(
    night: GuideNight,
    axis: GuideRmsAxis,
    modifier: Modifier = Modifier,
    seeing: List<ConditionsSample> = emptyList(),
) {
    val intervals = remember(night, axis) { GuideRmsMath.intervalsWithValue(night, axis) }
    // When GuideRmsMath gives no range, the composable returns here and emits nothing, not even
    // the mode label or legend.
    val range = remember(intervals, axis) { GuideRmsMath.axisRange(intervals, axis) } ?: return
    val points = remember(night, seeing, axis, range) { GuideRmsMath.seeingPoints(night, seeing, axis, range) }
    val hasSeeing = points.isNotEmpty()
    // The FWHM values go into the bound along with the windows, so seeing points can fit under the
    // same top as the RMS marks.
    val top = remember(intervals, points) { GuideRmsMath.niceUpperBound(intervals, points.map { it.fwhmArcsec }) }
    // The y scale always starts at zero (see offsetY); the windows above the top feed only the
    // legend text below.
    val bottom = remember(intervals, top) { GuideRmsMath.countAboveAxis(intervals, top) }
    val yTicks = remember(top) { GuideRmsMath.rmsTicks(top) }
    val date = night.night
    val xTicks = remember(range, axis, date) { GuideRmsMath.axisTicks(range, axis, date) }
    val c = LocalAppColors.current
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = c.chartLabel, fontSize = chartLabelFontSize)

    // Hovered window or seeing point; reset when the night or axis changes.
    var hoveredSample by remember(night, axis) { mutableStateOf<GuideWindow?>(null) }
    var hoveredPoint by remember(night, axis) { mutableStateOf<GuideRmsMath.SeeingPoint?>(null) }

    // Plot left, width, bottom and height, written while drawing and read by the pointer handler.
    val ppx = remember { FloatArray(4) }
    // The measured label height, in dp, drives the left and bottom insets and the overall chart
    // height, so the plot shrinks as the font grows.
    val titleSize = rememberLabelHeightDp(measurer, labelStyle).value
    val chartHeight = ChartInsets.height(0f, titleSize, 180f).dp
    val (xTitle, yTitle) = GuideRmsMath.axisTitles(axis, night.unit, hasSeeing)

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        val rmsLabel = GuideRmsMath.axisModeLabel(axis)
        Text(rmsLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // The tooltip prefers a hovered seeing point, then a hovered window, and otherwise falls
        // back to a fixed hint for the current axis and seeing state.
        val tip = hoveredPoint?.let { GuideRmsMath.describeSeeingPoint(it, top) }
            ?: hoveredSample?.let { GuideRmsMath.describeInterval(it, night.unit, top) }
            ?: when {
                // Altitude mode uses its own hint, even when seeing points exist.
                axis == GuideRmsAxis.ALTITUDE ->
                    "Each window's RMS by the altitude it was guided at; hover a dot for its target and frames"
                hasSeeing ->
                    "Each window's RMS by the time it was guided, and the Observing Conditions device's seeing FWHM (\u25c6); hover a mark for its figures"
                else ->
                    "Each window's RMS by the time it was guided; hover a dot for its target and frames"
            }
        HoverTip(tip, Modifier.fillMaxWidth().height(chartHeight)) {
            Canvas(
                Modifier.fillMaxWidth().height(chartHeight)
                    .onPointerEvent(PointerEventType.Move) { event ->
                        val position = event.changes.firstOrNull()?.position ?: return@onPointerEvent
                        // Axis units per pixel, from the width the last draw stored. For example,
                        // a span of 8 over a 400 px plot gives 0.02 per px, so the 8 px hit radius
                        // below is 0.16 axis units. The width is clamped to at least 1 so that a
                        // collapsed plot does not divide by zero.
                        val perPx = (range.endInclusive - range.start) / ppx[1].coerceAtLeast(1f)
                        // Inverts valueToX, so a pointer at the plot's left edge maps to
                        // range.start.
                        val value = range.start + (position.x - ppx[0]) * perPx
                        val window = GuideRmsMath.nearestWindow(intervals, axis, value, 8.0 * perPx)
                        val point = GuideRmsMath.nearestSeeingPoint(points, value, 8.0 * perPx)
                        // Prefer the seeing point when it is vertically closer to the pointer than the window's mark.
                        val pickPoint = point != null && (window == null ||
                            abs(position.y - valueToY(ppx, top, point.fwhmArcsec)) <
                            abs(position.y - valueToY(ppx, top, window.rms.totalRms())))
                        // Only one of the two hover states is ever set at a time, so the tooltip
                        // and marker line follow a single mark.
                        hoveredSample = if (pickPoint) null else window
                        hoveredPoint = if (pickPoint) point else null
                    }
                    .onPointerEvent(PointerEventType.Exit) {
                        hoveredSample = null
                        hoveredPoint = null
                    }
            ) {
                // The geometry is recomputed on every draw from the current canvas size, so
                // resizing changes both the drawing and the pointer mapping.
                val left = ChartInsets.left(titleSize).dp.toPx()
                val right = axisPadding.toPx()
                val plotTop = 8.dp.toPx()
                val plotBottom = size.height - ChartInsets.bottom(titleSize).dp.toPx()
                val plotW = size.width - left - right
                // Written before the size check so that the pointer handler always sees this
                // frame's geometry, even when nothing is drawn.
                ppx[0] = left
                ppx[1] = plotW
                val plotH = plotBottom - plotTop
                ppx[2] = plotBottom
                ppx[3] = plotH
                // If the insets leave no positive width or height, the draw skips grid lines, axes
                // and marks for this frame.
                if (plotW <= 0f || plotH <= 0f) return@Canvas

                for (tick in yTicks) {
                    val y = offsetY(plotBottom, top, plotH, tick)
                    drawLine(c.chartGrid, Offset(left, y), Offset(left + plotW, y), strokeWidth = 1f)
                    val label = measurer.measure(GuideRmsMath.formatTick(tick), labelStyle)
                    // Each y label is right-aligned 4 dp left of the axis and vertically centred
                    // on its grid line.
                    drawText(
                        label,
                        topLeft = Offset(left - label.size.width - 4.dp.toPx(), y - label.size.height / 2f)
                    )
                }
                for ((value, text) in xTicks) {
                    val x = valueToX(left, range, plotW, value)
                    drawLine(c.chartGrid, Offset(x, plotTop), Offset(x, plotBottom), strokeWidth = 1f)
                    val label = measurer.measure(text, labelStyle)
                    drawText(
                        label,
                        topLeft = Offset(
                            (x - label.size.width / 2f).coerceIn(0f, size.width - label.size.width),
                            plotBottom + 2.dp.toPx()
                        )
                    )
                }
                drawLine(c.chartAxis, Offset(left, plotTop), Offset(left, plotBottom), strokeWidth = 1f)
                drawLine(c.chartAxis, Offset(left, plotBottom), Offset(left + plotW, plotBottom), strokeWidth = 1f)
                drawAxisTitles(measurer, labelStyle, xTitle, yTitle, left, plotW, plotTop, plotBottom)

                // The hover marker is a full-height line at the window's x. A window whose axis
                // value is null gets no line.
                hoveredSample?.let { window ->
                    GuideRmsMath.axisValue(window, axis)?.let { value ->
                        drawLine(
                            c.chartAxis,
                            Offset(valueToX(left, range, plotW, value), plotTop),
                            Offset(valueToX(left, range, plotW, value), plotBottom),
                            strokeWidth = 1f
                        )
                    }
                }
                hoveredPoint?.let { point ->
                    drawLine(
                        c.chartAxis,
                        Offset(valueToX(left, range, plotW, point.x), plotTop),
                        Offset(valueToX(left, range, plotW, point.x), plotBottom),
                        strokeWidth = 1f
                    )
                }

                val dotRadius = 2.5.dp.toPx()
                val totalRadius = 3.5.dp.toPx()
                // The RA and Dec marks are drawn first, then seeing, then the total RMS last, so
                // the total marks paint over the others where they overlap.
                for (window in intervals) {
                    // Windows with no value on the current axis are skipped here, just as the
                    // total pass below skips them.
                    val value = GuideRmsMath.axisValue(window, axis) ?: continue
                    val x = valueToX(left, range, plotW, value)
                    drawRmsSegment(top, plotTop, this, plotBottom, plotH, c.guideRa, dotRadius, x, window.rms.raRms)
                    drawRmsSegment(top, plotTop, this, plotBottom, plotH, c.guideDec, dotRadius, x, window.rms.decRms)
                }
                for (point in points) {
                    val x = valueToX(left, range, plotW, point.x)
                    // The same 1e-9 margin as drawRmsSegment, so a seeing value that equals the
                    // top up to rounding stays a diamond at the top edge rather than a triangle.
                    if (point.fwhmArcsec > top + 1e-9) {
                        drawRmsSegment(top, plotTop, this, plotBottom, plotH, c.seeing, dotRadius, x, point.fwhmArcsec)
                    } else {
                        val y = offsetY(plotBottom, top, plotH, point.fwhmArcsec)
                        val r = totalRadius
                        // A square rotated 45°, with each vertex r from the centre, so it matches
                        // the size of a total-RMS dot.
                        val diamond = Path().apply {
                            moveTo(x, y - r)
                            lineTo(x + r, y)
                            lineTo(x, y + r)
                            lineTo(x - r, y)
                            close()
                        }
                        drawPath(diamond, c.seeing)
                    }
                }
                for (window in intervals) {
                    val value = GuideRmsMath.axisValue(window, axis) ?: continue
                    val x = valueToX(left, range, plotW, value)
                    drawRmsSegment(top, plotTop, this, plotBottom, plotH, c.guideRms, totalRadius, x, window.rms.totalRms())
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(GuideRmsMath.totalRmsLegend(night.unit), color = c.guideRms, style = MaterialTheme.typography.labelSmall)
            Text("● RA", color = c.guideRa, style = MaterialTheme.typography.labelSmall)
            Text("● Dec", color = c.guideDec, style = MaterialTheme.typography.labelSmall)
            if (hasSeeing) Text("◆ Seeing FWHM (″)", color = c.seeing, style = MaterialTheme.typography.labelSmall)
            // The note reuses the count computed earlier and appears only when
            // describeTotalAboveAxisNote gives text for it.
            GuideRmsMath.describeTotalAboveAxisNote(bottom)?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Y of [value] from the plot geometry kept in [ppx]; values above [top] sit on the top edge. */
private fun valueToY(ppx: FloatArray, top: Double, value: Double): Float =
    ppx[2] - (value.coerceAtMost(top) / top).toFloat() * ppx[3]

/**
 * Linear map of an axis value onto the plot width. For example, with range 0..10, left 40 and
 * plotW 200, a value of 2.5 gives 40 + 0.25 × 200 = 90. Values outside the range land outside the
 * plot.
 */
private fun valueToX(left: Float, range: ClosedFloatingPointRange<Double>, plotW: Float, value: Double): Float =
    left + ((value - range.start) / (range.endInclusive - range.start)).toFloat() * plotW

/** Y of [value] in a plot of height [plotH] above [plotBottom]; values above [top] sit on the top edge. */
private fun offsetY(plotBottom: Float, top: Double, plotH: Float, value: Double): Float =
    plotBottom - (value.coerceAtMost(top) / top).toFloat() * plotH

/** Marks [value] at [x]: a dot, or a triangle on the top edge when the value is above [top]. */
private fun drawRmsSegment(
    top: Double, plotTop: Float, drawScope: DrawScope, plotBottom: Float, plotH: Float,
    color: Color, radius: Float, x: Float, value: Double
) {
    // The 1e-9 margin keeps a value equal to the top up to floating-point rounding as a dot on the
    // top edge, not an off-scale triangle.
    if (value > top + 1e-9) {
        // The triangle's apex rises 1.3 × radius above the plot top, and its base sits 0.9 ×
        // radius below it and spans 2.4 × radius, so it straddles the top edge at the window's x.
        val peak = Offset(x, plotTop)
        val path = Path().apply {
            moveTo(peak.x, peak.y - radius * 1.3f)
            lineTo(peak.x - radius * 1.2f, peak.y + radius * 0.9f)
            lineTo(peak.x + radius * 1.2f, peak.y + radius * 0.9f)
            close()
        }
        drawScope.drawPath(path, color)
    } else {
        // In-range values share offsetY with the grid, so a dot at a tick value sits exactly on
        // that tick's line.
        val y = offsetY(plotBottom, top, plotH, value)
        drawScope.drawCircle(color, radius, Offset(x, y))
    }
}
