/*
 * Draws an altitude chart for one log filter, plotting a per-band metric as dots against altitude
 * on the x axis. The composable first derives the bands, the altitude range, the y maximum and
 * both tick sets, each remembered on its inputs, and then draws grid, axes, markers and dots in a
 * Canvas. The draw pass writes the plot's left edge and width into a shared array, and the pointer
 * handler reads it back to turn a hover position into an altitude and select the closest band.
 * That selection drives both the hint text and a vertical highlight line, and a legend row below
 * matches the drawn series.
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
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.AltitudeBand
import com.taldarix.nightfront.ninalog.AltitudeFilter
import com.taldarix.nightfront.ui.ApertureMetric
import com.taldarix.nightfront.ui.LogTextFormatter
import com.taldarix.nightfront.ui.GuidingChartFormatter
import com.taldarix.nightfront.theme.LocalAppColors
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Space kept free to the right of the plot area. */
private val labelPadding = 12.dp

/** Plot height (in dp) for the given chart [kind]. */
fun chartHeightFor(kind: ApertureMetric): Float =
    if (kind == ApertureMetric.EFFICIENCY) 180f else 130f

/**
 * Altitude chart of per-5° bands: median efficiency (with the accepted-subs line, threshold and
 * altitude markers) or median FWHM, depending on [kind]. Hovering the plot selects the nearest band.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AltitudeEfficiencyChart(filter: AltitudeFilter,
                            kind: ApertureMetric,
                            thresholdPct: Int,
                            floorDeg: Double?,
                            suggestDeg: Int?,
                            modifier: Modifier = Modifier) {
    // Bands are recomputed only when the filter or metric changes, and every later remembered
    // value is keyed off them.
    val ticks = remember(filter, kind) { LogTextFormatter.bandsWithMetric(filter, kind) }
    // A null range makes the composable return before emitting anything, so neither the title nor
    // the legend appears.
    val axis = remember(ticks, floorDeg) { LogTextFormatter.altitudeRange(ticks, floorDeg) } ?: return
    // The y scale runs from 0 to this maximum, and altitudeToY clamps every plotted value into it.
    val axisMax = remember(ticks, kind) {
        if (kind == ApertureMetric.EFFICIENCY) LogTextFormatter.efficiencyAxisMax(ticks)
        else LogTextFormatter.fwhmAxisMax(ticks)
    }
    val yTicks = remember(axisMax, kind) {
        if (kind == ApertureMetric.EFFICIENCY) LogTextFormatter.altitudeSteps(axisMax)
        else GuidingChartFormatter.rmsTicks(axisMax)
    }
    val xTicks = remember(axis) { LogTextFormatter.altitudeTicks(axis) }
    val colors = LocalAppColors.current
    val textMeasurer = rememberTextMeasurer()
    // The same style is used for measuring labels here and for drawing them in the Canvas, so the
    // measured height matches the drawn text.
    val labelStyle = TextStyle(color = colors.chartLabel, fontSize = chartLabelFontSize)

    // The band under the pointer, if any; cleared when the pointer leaves the plot.
    var selectedSub by remember(filter, kind) { mutableStateOf<AltitudeBand?>(null) }
    // Shared with the draw pass so the hover handler can map a pointer x back to an altitude:
    // [0] holds the plot's left edge, [1] the plot width.
    val labelHolder = remember { FloatArray(2) }
    // The label height feeds both the total height below and the left and bottom insets inside the
    // draw pass, so the text fits the reserved margins.
    val labelHeight = rememberLabelHeightDp(textMeasurer, labelStyle).value
    val height = ChartInsets.height(0f, labelHeight, chartHeightFor(kind)).dp
    val (xTitle, yTitle) = LogTextFormatter.metricAxisLabels(kind)

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = LogTextFormatter.describeMetric(kind),
             color = MaterialTheme.colorScheme.secondary,
             style = MaterialTheme.typography.labelMedium)
        // A selected band replaces the default explanation with that band's own description.
        val hint = selectedSub?.let { LogTextFormatter.describeBand(it, kind) }
            ?: if (kind == ApertureMetric.EFFICIENCY) {
                "Each 5° band's median efficiency against its targets' moonless subs above 50°"
            } else {
                "Each 5° band's median star FWHM in pixels; hover a dot for its subs"
            }
        HoverTip(hint, Modifier.fillMaxWidth().height(height)) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .onPointerEvent(PointerEventType.Move) { event ->
                        val change = event.changes.firstOrNull() ?: return@onPointerEvent
                        // labelHolder is all zeros until the first draw, and coercing the width to
                        // 1 keeps this division finite. For example, with an axis of 20..80° and a
                        // width of 300 px this gives 0.2° per px, so a pointer 150 px right of the
                        // left edge maps to 50°.
                        val degPerPx = (axis.endInclusive - axis.start) / labelHolder[1].coerceAtLeast(1f)
                        // The 2.5 passed with the altitude is half the 5° band width named in the
                        // hint.
                        selectedSub = LogTextFormatter.closestBand(
                            ticks, axis.start + (change.position.x - labelHolder[0]) * degPerPx, 2.5)
                    }
                    .onPointerEvent(PointerEventType.Exit) { selectedSub = null }
            ) {
                // These insets repeat the arithmetic of the overall height so the plot sits inside
                // the space reserved for labels.
                val left = ChartInsets.left(labelHeight).dp.toPx()
                val top = 8.dp.toPx()
                val bottom = size.height - ChartInsets.bottom(labelHeight).dp.toPx()
                val width = size.width - left - labelPadding.toPx()
                // Written before the size check below, so the hover mapping always matches the
                // latest layout, even when nothing gets drawn.
                labelHolder[0] = left
                labelHolder[1] = width
                val plotHeight = bottom - top
                // A canvas too small for any plot area draws nothing beyond this point.
                if (width <= 0f || plotHeight <= 0f) return@Canvas

                // Horizontal grid lines with value labels left of the plot.
                for (tick in yTicks) {
                    // Baseline is the plot bottom, so tick 0 lands on the x axis.
                    val y = altitudeToY(bottom, axisMax, plotHeight, tick)
                    drawLine(colors.chartGrid, Offset(left, y), Offset(left + width, y), strokeWidth = 1f)
                    val layout = textMeasurer.measure(GuidingChartFormatter.formatTick(tick), labelStyle)
                    drawText(layout, topLeft = Offset(left - layout.size.width - 4.dp.toPx(),
                                                      y - layout.size.height / 2f))
                }
                // Vertical grid lines with altitude labels below the plot.
                for ((deg, label) in xTicks) {
                    val x = valueToOffset(left, axis, width, deg)
                    drawLine(colors.chartGrid, Offset(x, top), Offset(x, bottom), strokeWidth = 1f)
                    val layout = textMeasurer.measure(label, labelStyle)
                    // The label is centred on its grid line but shifted to stay inside the canvas
                    // at both edges.
                    val labelX = (x - layout.size.width / 2f).coerceIn(0f, size.width - layout.size.width)
                    drawText(layout, topLeft = Offset(labelX, bottom + 2.dp.toPx()))
                }
                drawLine(colors.chartAxis, Offset(left, top), Offset(left, bottom), strokeWidth = 1f)
                drawLine(colors.chartAxis, Offset(left, bottom), Offset(left + width, bottom), strokeWidth = 1f)
                drawAxisTitles(textMeasurer, labelStyle, xTitle, yTitle, left, width, top, bottom)

                // One dash pattern is shared by the suggestion marker and the threshold line,
                // while the floor marker stays solid so the two altitude markers can be told
                // apart.
                val dashed = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
                // Markers outside the altitude range are skipped rather than drawn past the plot
                // edges.
                floorDeg?.takeIf { it in axis }?.let { deg ->
                    drawLine(colors.chartMarker,
                             Offset(valueToOffset(left, axis, width, deg), top),
                             Offset(valueToOffset(left, axis, width, deg), bottom),
                             strokeWidth = 1.5.dp.toPx())
                }
                suggestDeg?.toDouble()?.takeIf { it in axis }?.let { deg ->
                    drawLine(colors.chartMarker,
                             Offset(valueToOffset(left, axis, width, deg), top),
                             Offset(valueToOffset(left, axis, width, deg), bottom),
                             strokeWidth = 1.5.dp.toPx(),
                             pathEffect = dashed)
                }
                // The highlight sits at the band midpoint, which is also where that band's dot is
                // drawn.
                selectedSub?.let { band ->
                    drawLine(colors.chartAxis,
                             Offset(valueToOffset(left, axis, width, LogTextFormatter.bandMidpoint(band)), top),
                             Offset(valueToOffset(left, axis, width, LogTextFormatter.bandMidpoint(band)), bottom),
                             strokeWidth = 1f)
                }

                val dotRadius = 3.5.dp.toPx()
                when (kind) {
                    ApertureMetric.EFFICIENCY -> {
                        // thresholdPct is drawn on the same percent scale as efficiency * 100, so
                        // a value of 80 lines up with a band efficiency of 0.8.
                        val thresholdY = altitudeToY(bottom, axisMax, plotHeight, thresholdPct.toDouble())
                        drawLine(colors.chartAxis, Offset(left, thresholdY), Offset(left + width, thresholdY),
                                 strokeWidth = 1f, pathEffect = dashed)
                        // Accepted-subs line, joined only between adjacent bands.
                        for ((prev, next) in ticks.zipWithNext()) {
                            // A pair with a missing acceptance value on either side leaves a gap
                            // in the line.
                            val prevAccepted = prev.acceptance ?: continue
                            val nextAccepted = next.acceptance ?: continue
                            // Bands that do not share an edge are not joined. For example, 30–35°
                            // and 40–45° stay separate, while 30–35° and 35–40° are connected.
                            if (next.loDeg == prev.hiDeg) {
                                drawLine(colors.chartAccepted,
                                         Offset(valueToOffset(left, axis, width, LogTextFormatter.bandMidpoint(prev)),
                                                altitudeToY(bottom, axisMax, plotHeight, prevAccepted * 100)),
                                         Offset(valueToOffset(left, axis, width, LogTextFormatter.bandMidpoint(next)),
                                                altitudeToY(bottom, axisMax, plotHeight, nextAccepted * 100)),
                                         strokeWidth = 1.dp.toPx())
                            }
                        }
                        // Filled dots for reliable bands, hollow ones otherwise.
                        for (band in ticks) {
                            // Bands without an efficiency get no dot, though they can still take
                            // part in the accepted-subs line.
                            val efficiency = band.efficiency ?: continue
                            val center = Offset(valueToOffset(left, axis, width, LogTextFormatter.bandMidpoint(band)),
                                                altitudeToY(bottom, axisMax, plotHeight, efficiency * 100))
                            // The continue skips the hollow draw, so each band gets exactly one
                            // circle.
                            if (LogTextFormatter.isSufficientBand(band)) {
                                drawCircle(colors.chartEfficiency, dotRadius, center)
                                continue
                            }
                            drawCircle(colors.chartEfficiency, dotRadius, center,
                                       style = Stroke(width = 1.5.dp.toPx()))
                        }
                    }
                    ApertureMetric.FWHM -> {
                        for (band in ticks) {
                            // FWHM is plotted as is, not scaled by 100, against an axis maximum
                            // computed from the FWHM values.
                            val fwhm = band.fwhm ?: continue
                            drawCircle(colors.chartFwhm, dotRadius,
                                       Offset(valueToOffset(left, axis, width, LogTextFormatter.bandMidpoint(band)),
                                              altitudeToY(bottom, axisMax, plotHeight, fwhm)))
                        }
                    }
                }
            }
        }
        // The legend entries repeat the colours and glyphs of the series drawn for the same
        // metric.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            when (kind) {
                ApertureMetric.EFFICIENCY -> {
                    Text(text = "● Efficiency (median per 5°)",
                         color = colors.chartEfficiency,
                         style = MaterialTheme.typography.labelSmall)
                    Text(text = "— Accepted",
                         color = colors.chartAccepted,
                         style = MaterialTheme.typography.labelSmall)
                    // Each marker entry depends only on its value being present, so it still shows
                    // when the marker falls outside the plotted range and is skipped there.
                    if (floorDeg != null)
                        Text(text = "| Min Altitude",
                             color = colors.chartMarker,
                             style = MaterialTheme.typography.labelSmall)
                    // The broken-bar glyph stands for the dashed suggestion line, and the plain
                    // bar stands for the solid floor line.
                    if (suggestDeg != null)
                        Text(text = "¦ Suggested",
                             color = colors.chartMarker,
                             style = MaterialTheme.typography.labelSmall)
                }
                ApertureMetric.FWHM -> {
                    Text(text = "● FWHM (px, median per 5°)",
                         color = colors.chartFwhm,
                         style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Linear map of [v] within [r] onto pixel offset from [start] over [span]. */
private fun valueToOffset(start: Float, r: ClosedFloatingPointRange<Double>, span: Float, v: Double): Float =
    start + ((v - r.start) / (r.endInclusive - r.start)).toFloat() * span

/** Pixel y of a value clamped to [0, [maxDeg]]: [top] is the baseline at 0, rising by [height] up to [maxDeg]. */
private fun altitudeToY(top: Float, maxDeg: Double, height: Float, altitude: Double): Float =
    top - (altitude.coerceIn(0.0, maxDeg) / maxDeg).toFloat() * height
