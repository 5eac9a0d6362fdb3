/*
 * Draws a transit light curve on a Compose canvas and lets the user drag the edges of their
 * observed-transit window. The composable first builds a list of (time, flux, error) points, from
 * the normalized curve when one is ready or from the raw photometry scaled by its mean, then
 * derives padded axis ranges and ticks through the TransitChartMath helpers. The draw pass lays
 * out the plot, stores its left edge and width in a shared array, and paints band, grid, axes,
 * predicted lines and points in that order. The drag handler reads that array to turn finger
 * positions back into times and reports each moved edge through the callback, so the band moves
 * only when the caller passes the new mark back in.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.processing.LightCurveChart
import com.taldarix.nightfront.processing.TransitCurves
import com.taldarix.nightfront.processing.TransitCurves.CurvePoint as LightCurvePoint
import com.taldarix.nightfront.processing.TransitCurves.LightCurveOutcome as Normalization
import com.taldarix.nightfront.processing.TransitCurves.TransitWindow
import com.taldarix.nightfront.ui.ReportText as TransitChartMath
import com.taldarix.nightfront.ui.theme.LocalNightfrontColors
import kotlin.ranges.ClosedFloatingPointRange

// Right inset of the plot area.
private val chartPadding = 12.dp

/**
 * A light-curve chart for the transit workflow: the normalized flux as data points with error
 * bars, the predicted ingress / mid / egress marked with dashed vertical lines, and the user's
 * [mark] drawn as a shaded band with solid edge lines.
 *
 * The points come from [norm]'s normalized curve when there is one, otherwise from [ready]'s raw
 * photometry divided by its mean flux; [predictedTimes] are the predicted ingress, mid and egress. Dragging near either edge of the band moves that edge and
 * reports the new mark through [onMark].
 */
@Composable
fun TransitCurveChart(
    ready: TransitCurves.LightCurve,
    predictedTimes: List<Double?>,
    mark: TransitWindow,
    norm: Normalization?,
    onMark: (TransitWindow) -> Unit,
    modifier: Modifier = Modifier,
) {
    val photometry = ready
    // Only the Ready outcome carries a normalized curve; any other outcome, or a null norm, leaves
    // curve null so the raw photometry path below is used.
    val curve = (norm as? Normalization.Ready)?.curve
    // Remembered per photometry object, so the mean is summed once rather than on every
    // recomposition.
    val meanFlux = remember(photometry) {
        // Example: raw fluxes 1.00, 1.02 and 1.03 give a mean of 1.0167, and the raw point 1.02 is
        // then plotted at about 1.0033 with its error scaled by the same factor.
        photometry.points.sumOf { it.relFlux } / photometry.points.size
    }
    // Each point as (time, normalized flux, error).
    val series = curve?.points?.map { Triple(it.point.bjdTdb, it.flux, it.error) }
        ?: photometry.points.map { Triple(it.bjdTdb, it.relFlux / meanFlux, it.relError / meanFlux) }

    // Null entries are dropped, so the legend entry and the dashed lines cover only the times that
    // are known.
    val predictedMarkers = predictedTimes.filterNotNull()
    // The time range includes the predicted edge lines so they stay on-screen.
    val timeRange = remember(photometry, predictedMarkers) {
        // The axis span comes from the raw photometry times even when the normalized curve
        // supplies the plotted points.
        TransitChartMath.paddedRange(
            photometry.points.map(LightCurvePoint::bjdTdb) + predictedMarkers,
        )
    }
    // Not remembered: the flux bounds are recomputed from the error-bar pairs on every
    // recomposition, so they follow whichever series is current.
    val fluxRange = TransitChartMath.boundsRange(series.map { it.second to it.third })
    // Whole-number origin that the time tick labels are measured from, so the ticks show short
    // offsets while the axis title carries the origin.
    val timeOrigin = remember(timeRange) { TransitChartMath.floorToLong(timeRange.start) }
    // Keyed on timeRange alone, like the origin, so the ticks change only when the time span does.
    val timeTicks = remember(timeRange) { TransitChartMath.tickValues(timeRange) }
    val fluxTicks = TransitChartMath.tickValues(fluxRange, 4)

    val colors = LocalNightfrontColors.current
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = colors.axisLabel, fontSize = chartLabelFontSize)
    // Measured label height in dp; the chart height here and the insets in the draw pass are both
    // derived from it, so the layout follows the label font size.
    val labelExtent = rememberLabelHeightDp(measurer, labelStyle).value
    val chartHeight = ChartInsets.height(0f, labelExtent, 220f).dp

    // Plot left edge and width in pixels, written by the draw pass and read by the drag handler.
    val plotBounds = remember { FloatArray(2) }

    // The mark and its callback are read through these state holders so the long-lived
    // gesture listener always sees the current values without being rebuilt every drag step.
    val currentMark by rememberUpdatedState(mark)
    // Holds the newest callback for the same reason as currentMark: the gesture block is keyed
    // only on timeRange.
    val currentOnMark by rememberUpdatedState(onMark)

    // The edge the current drag holds, or null when the press started away from both edges; it is
    // set on drag start and cleared on end or cancel.
    var grabbed by remember { mutableStateOf<TransitChartMath.Phase?>(null) }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        HoverTip(
            "Drag the two shaded edges to the transit's OBSERVED ingress and egress: the baseline is every point outside them",
            Modifier.fillMaxWidth().height(chartHeight),
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(chartHeight)
                    .pointerInput(timeRange) {
                        // plotBounds holds zeros until the first draw pass has run, so a drag
                        // before layout converts positions against a zero-width plot.
                        detectDragGestures(
                            onDragStart = { offset ->
                                val current = currentMark
                                val ingressX = TransitChartMath.mapToPixel(
                                    current.ingressBjd,
                                    timeRange,
                                    plotBounds[0],
                                    plotBounds[1],
                                )
                                val egressX = TransitChartMath.mapToPixel(
                                    current.egressBjd,
                                    timeRange,
                                    plotBounds[0],
                                    plotBounds[1],
                                )
                                // The nearest edge within the touch slop is grabbed, or none.
                                grabbed = TransitChartMath.classifyPhase(offset.x, ingressX, egressX, 8.dp.toPx())
                            },
                            onDragEnd = { grabbed = null },
                            onDragCancel = { grabbed = null },
                            onDrag = { change, _ ->
                                val active = grabbed ?: return@detectDragGestures
                                change.consume()
                                val time = TransitChartMath.fromPixel(
                                    change.position.x,
                                    timeRange,
                                    plotBounds[0],
                                    plotBounds[1].coerceAtLeast(1f),
                                )
                                currentOnMark(
                                    TransitChartMath.clampEdge(currentMark, active, time, timeRange),
                                )
                            },
                        )
                    },
            ) {
                // The left inset leaves room for the flux tick labels drawn to the left of the
                // axis.
                val leftX = ChartInsets.left(labelExtent).dp.toPx()
                val topY = 8.dp.toPx()
                val bottomY = size.height - ChartInsets.bottom(labelExtent).dp.toPx()
                val plotWidth = size.width - leftX - chartPadding.toPx()
                // A plain array rather than state, so writing it during drawing does not trigger
                // another recomposition; it is written before the size check so the drag handler
                // sees the latest layout.
                plotBounds[0] = leftX
                plotBounds[1] = plotWidth
                val plotHeight = bottomY - topY
                // Too small to plot: nothing at all is drawn, though the bounds above were already
                // updated.
                if (plotWidth <= 0f || plotHeight <= 0f) return@Canvas

                // The user's observed transit: a shaded band with solid edge lines.
                val shadeStart = timeToX(timeRange, leftX, plotWidth, mark.ingressBjd)
                    .coerceIn(leftX, leftX + plotWidth)
                // Both edges are clamped to the plot area, so a mark outside the time range draws
                // as a band pinned to the plot border instead of spilling over the labels.
                val shadeEnd = timeToX(timeRange, leftX, plotWidth, mark.egressBjd)
                    .coerceIn(leftX, leftX + plotWidth)
                // Drawn first so the grid, predicted lines and data points all paint over the
                // shading.
                drawRect(
                    color = colors.observedShade,
                    topLeft = Offset(shadeStart, topY),
                    size = Size(shadeEnd - shadeStart, plotHeight),
                )
                // Solid edge lines at the clamped positions, which are the lines the drag handler
                // measures its grab distance against.
                for (x in listOf(shadeStart, shadeEnd)) {
                    drawLine(
                        color = colors.observedMark,
                        start = Offset(x, topY),
                        end = Offset(x, bottomY),
                        strokeWidth = 2.dp.toPx(),
                    )
                }

                // Horizontal grid lines, each labelled to the left of the axis and centred on its
                // line.
                for (tick in fluxTicks) {
                    val y = fluxToY(bottomY, fluxRange, plotHeight, tick)
                    drawLine(
                        color = colors.gridLine,
                        start = Offset(leftX, y),
                        end = Offset(leftX + plotWidth, y),
                        strokeWidth = 1f,
                    )
                    // The whole tick list is passed to the formatter along with the value, and
                    // every label is measured afresh on each draw.
                    val label = measurer.measure(TransitChartMath.formatWithStep(tick, fluxTicks), labelStyle)
                    drawText(
                        label,
                        topLeft = Offset(
                            leftX - label.size.width - 4.dp.toPx(),
                            y - label.size.height / 2f,
                        ),
                    )
                }

                // Time tick labels are shown relative to the axis origin.
                for (tick in timeTicks) {
                    // Vertical grid lines across the full plot height, one per time tick.
                    val x = timeToX(timeRange, leftX, plotWidth, tick)
                    drawLine(
                        color = colors.gridLine,
                        start = Offset(x, topY),
                        end = Offset(x, bottomY),
                        strokeWidth = 1f,
                    )
                    // Labels show tick minus timeOrigin; for example an origin of 2460123 and a
                    // tick of 2460123.45 prints the offset 0.45.
                    val label = measurer.measure(TransitChartMath.formatWithStep(tick - timeOrigin, timeTicks), labelStyle)
                    // Centred under the tick but pushed back inside the canvas, so labels near
                    // either end are not clipped.
                    val labelX = (x - label.size.width / 2f).coerceIn(0f, size.width - label.size.width)
                    drawText(label, topLeft = Offset(labelX, bottomY + 2.dp.toPx()))
                }

                // The y axis along the plot's left edge.
                drawLine(
                    color = colors.axis,
                    start = Offset(leftX, topY),
                    end = Offset(leftX, bottomY),
                    strokeWidth = 1f,
                )
                // The x axis along the plot's bottom edge.
                drawLine(
                    color = colors.axis,
                    start = Offset(leftX, bottomY),
                    end = Offset(leftX + plotWidth, bottomY),
                    strokeWidth = 1f,
                )
                // The x-axis title carries timeOrigin, which is what gives meaning to the offset
                // tick labels.
                drawAxisTitles(
                    measurer,
                    labelStyle,
                    LightCurveChart.bjdLabel(timeOrigin),
                    "Relative flux",
                    leftX,
                    plotWidth,
                    topY,
                    bottomY,
                )

                // Predicted edge lines: dashed, and deliberately distinct from the solid user marks.
                val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
                // These times are inside timeRange because paddedRange was built from them, so the
                // dashed lines stay within the plot.
                for (bjdTdb in predictedMarkers) {
                    val x = timeToX(timeRange, leftX, plotWidth, bjdTdb)
                    drawLine(
                        color = colors.predictedMarker,
                        start = Offset(x, topY),
                        end = Offset(x, bottomY),
                        strokeWidth = 1.5f,
                        pathEffect = dash,
                    )
                }

                // Data points with their error bars.
                val radius = 2.5.dp.toPx()
                // Points are drawn last so they sit above the band, grid and predicted lines.
                for ((time, flux, error) in series) {
                    val x = timeToX(timeRange, leftX, plotWidth, time)
                    // Half-transparent vertical bar from flux minus error to flux plus error.
                    drawLine(
                        color = colors.flux.copy(alpha = 0.5f),
                        start = Offset(x, fluxToY(bottomY, fluxRange, plotHeight, flux - error)),
                        end = Offset(x, fluxToY(bottomY, fluxRange, plotHeight, flux + error)),
                        strokeWidth = 1f,
                    )
                    // The point itself, at full colour over its error bar.
                    drawCircle(
                        color = colors.flux,
                        radius = radius,
                        center = Offset(x, fluxToY(bottomY, fluxRange, plotHeight, flux)),
                    )
                }
            }
        }

        // Legend under the canvas, using the same colours as the marks above.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "\u25cf Normalized flux",
                color = colors.flux,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only shown when at least one predicted time was non-null, matching the dashed lines
            // drawn on the plot.
            if (predictedMarkers.isNotEmpty()) {
                Text(
                    "\u2506 Predicted ingress, mid, egress",
                    color = colors.predictedMarker,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Always shown, because the band is drawn for every mark.
            Text(
                "\u25ae Observed transit (your mark)",
                color = colors.observedMark,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Argument order adapter so the draw code can pass layout values first and the time last.
 */
private fun timeToX(range: ClosedFloatingPointRange<Double>, left: Float, width: Float, time: Double): Float =
    TransitChartMath.mapToPixel(time, range, left, width)

// Maps a flux value onto the plot, with larger values higher up.
private fun fluxToY(bottom: Float, range: ClosedFloatingPointRange<Double>, height: Float, flux: Double): Float =
    bottom - ((flux - range.start) / (range.endInclusive - range.start)).toFloat() * height
