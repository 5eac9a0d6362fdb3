/*
 * Draws a yearly sparkline of usable dark hours per night for a sky position, with optional
 * per-date positions supplied through positionOn. Samples, the feasible window and the runs to
 * plot are computed once with remember and are reused until their keys change. The Canvas then
 * draws its layers in order: month grid, grey bands for dates whose position is unknown, filled
 * curves for each run, the today marker, a 10h tick and the window's start and end dates. Later
 * layers paint over earlier ones, so changing this order changes what stays visible.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import com.taldarix.nightfront.astro.NightWindowFinder
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.max

/**
 * Shared by both window labels; it renders dates in the form "Mar 5".
 */
private val monthDayFormatter = DateTimeFormatter.ofPattern("MMM d")

/**
 * Twilight-adjusted "hours usable per night" sparkline.
 *
 * Y axis is "hours available above [minAltitudeDeg] during the usable
 * night", up to [maxNightHours]; X axis runs over the sampled dates. A
 * vertical marker shows [today], and the start and end dates of the window
 * returned by [NightWindowFinder.findFeasibleWindow] are labelled below the plot.
 */
@Composable
fun EphemerisSparkline(
    raDeg: Double,
    decDeg: Double,
    location: Location,
    twilightType: TwilightType,
    minAltitudeDeg: Double,
    maxNightHours: Double,
    today: LocalDate,
    horizon: HorizonProfile? = null,
    modifier: Modifier = Modifier,
    positionOn: ((LocalDate) -> Pair<Double, Double>)? = null,
) {
    // The keys cover every input to sampling; maxNightHours is left out because it only affects
    // scaling at draw time.
    val samples =
        remember(raDeg, decDeg, location, twilightType, minAltitudeDeg, horizon, today, positionOn) {
            // When positionOn is given, each date is sampled with its own position, and raDeg and
            // decDeg are ignored.
            if (positionOn != null) {
                NightWindowFinder.sampleDaysBy(positionOn, location, twilightType, minAltitudeDeg, today, profile = horizon)
            } else {
                NightWindowFinder.sampleDays(raDeg, decDeg, location, twilightType, minAltitudeDeg, today, profile = horizon)
            }
        }
    // This is recomputed only when the samples or today change. The result may be null, in which
    // case no window labels are drawn.
    val window = remember(samples, today) { NightWindowFinder.findFeasibleWindow(samples, 0.0, today) }

    val onSurface = MaterialTheme.colorScheme.onSurface
    val stroke = onSurface.copy(alpha = 0.18f)
    val todayColor = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outline
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant
    val textMeasurer = rememberTextMeasurer()
    val dateLabelStyle = TextStyle(color = textColor, fontSize = chartLabelFontSize)
    val gridLabelStyle = TextStyle(color = gridColor, fontSize = chartLabelFontSize)
    val scaleLabelStyle = plotCaptionStyle()
    val scaleLabelColor = plotCaptionBacking()
    val unknownFill = gridColor.copy(alpha = 0.22f)
    // These are index ranges into samples; each one becomes a separate curve, so runs are not
    // joined across gaps.
    val segments = remember(samples) { NightWindowFinder.feasibleRuns(samples) }

    // This drives both the caption text and whether the grey shading pass runs at all.
    val hasUnknown = samples.any { !it.positionKnown }
    val caption =
        if (hasUnknown) {
            "Dark hours above your floor by date; grey: over 180 days from epoch, not known"
        } else {
            "Dark hours above your floor by date, across the year; the marker is today"
        }
    InfoTip(caption, modifier = modifier) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Canvas(
                modifier =
                    Modifier
                        .fillMaxWidth(),
            ) {
                val padX = 28.dp.toPx() // room for the "10h" label at the left edge
                val padY = 17.dp.toPx() // room for the window date labels below the plot

                val plotWidth = size.width - padX
                val plotHeight = size.height - padY

                // Dates map linearly across the plot width. For samples from Jan 1 to Dec 31,
                // total is 364, so Jul 2 (day 182) lands at padX + 0.5 × plotWidth. The max(…, 1)
                // keeps a single-sample series from dividing by zero.
                fun dateToX(d: LocalDate): Float {
                    val first = samples.first().date
                    val last = samples.last().date
                    val total = max(ChronoUnit.DAYS.between(first, last), 1L)
                    val days = ChronoUnit.DAYS.between(first, d)
                    return padX + (days.toFloat() / total) * plotWidth
                }

                // Hours are clamped first, then inverted so larger values sit higher. With
                // maxNightHours = 12, an input of 6 gives plotHeight / 2, and 15 is clamped to 12,
                // which gives 0, the top edge.
                fun hoursToY(h: Double): Float {
                    val clamped = h.coerceIn(0.0, maxNightHours)
                    return plotHeight - ((clamped / maxNightHours) * plotHeight).toFloat()
                }

                // This check comes before any call to dateToX, which needs samples.first(). It
                // also guards hoursToY against dividing by a zero or negative maximum.
                if (samples.isEmpty() || maxNightHours <= 0.0) return@Canvas

                val points = samples.map { Offset(dateToX(it.date), hoursToY(it.availableHours)) }

                // Month grid lines; quarter starts are drawn stronger.
                var month = samples.first().date.withDayOfMonth(1).plusMonths(1)
                // Lines start at the first day of the month after the first sample, so a series
                // beginning Mar 15 draws its first line at Apr 1. That line is strong because
                // April starts a quarter.
                val lastDate = samples.last().date
                while (month.isBefore(lastDate)) {
                    val x = dateToX(month)
                    drawLine(
                        color = gridColor.copy(alpha = if ((month.monthValue - 1) % 3 == 0) 0.34f else 0.16f),
                        start = Offset(x, 0f),
                        end = Offset(x, plotHeight),
                        strokeWidth = 1f,
                    )
                    month = month.plusMonths(1)
                }

                // Shade each run of samples whose position is not known.
                if (hasUnknown) {
                    var runStart = -1
                    // The loop runs one step past the last index, so a run of unknown samples at
                    // the end is still closed and drawn.
                    for (i in 0..samples.size) {
                        val unknown = i < samples.size && !samples[i].positionKnown
                        if (unknown && runStart < 0) {
                            runStart = i
                        }
                        if (!unknown && runStart >= 0) {
                            val left =
                                if (runStart == 0) padX else (points[runStart - 1].x + points[runStart].x) / 2f
                            val right =
                                if (i == samples.size) padX + plotWidth else (points[i - 1].x + points[i].x) / 2f
                            drawRect(
                                color = unknownFill,
                                topLeft = Offset(left, 0f),
                                size = Size(max(right - left, 1f), plotHeight),
                            )
                            runStart = -1
                        }
                    }
                }

                for (range in segments) {
                    // subList needs range.last + 1 as its exclusive end, so the last sample of the
                    // run is included.
                    val segment = points.subList(range.first, range.last + 1)
                    val fill = Path()
                    // The fill starts and ends on the baseline below the first and last points, so
                    // the closed shape shades the area under the curve.
                    fill.moveTo(segment.first().x, plotHeight)
                    fill.curveThrough(segment)
                    fill.lineTo(segment.last().x, plotHeight)
                    fill.close()
                    drawPath(fill, stroke)
                }
                // The outlines are drawn in a second pass so that no translucent fill is painted
                // over a stroke.
                for (range in segments) {
                    val segment = points.subList(range.first, range.last + 1)
                    val line = Path()
                    line.moveTo(segment.first().x, segment.first().y)
                    line.curveThrough(segment)
                    drawPath(line, onSurface, style = Stroke(width = 1.6f))
                }

                // Vertical marker for today.
                val todayX = dateToX(today)
                drawLine(
                    color = todayColor,
                    start = Offset(todayX, 0f),
                    end = Offset(todayX, plotHeight),
                    strokeWidth = 1.4f,
                )

                // The label is drawn only when 10 hours falls strictly inside the scale. It is
                // vertically centred on that height, in the left padding.
                if (maxNightHours > 10.0) {
                    val y = hoursToY(10.0)
                    val label = textMeasurer.measure("10h", gridLabelStyle)
                    drawText(label, topLeft = Offset(0f, y - label.size.height / 2f))
                }

                // Start and end dates of the best window, kept inside the plot.
                if (window != null) {
                    // Clamping keeps both anchors within the plot even when the window reaches
                    // past the sampled dates.
                    val ws = dateToX(window.startDate).coerceIn(padX, padX + plotWidth - 1f)
                    val we = dateToX(window.endDate).coerceIn(padX, padX + plotWidth - 1f)
                    val startLabel = textMeasurer.measure(monthDayFormatter.format(window.startDate), dateLabelStyle)
                    val endLabel = textMeasurer.measure(monthDayFormatter.format(window.endDate), dateLabelStyle)
                    if (window.startKnown) {
                        // The start label is left-aligned at the window start and shifted left
                        // just enough to stay within the canvas.
                        val x = ws.coerceAtMost(size.width - startLabel.size.width)
                        drawText(startLabel, topLeft = Offset(x, plotHeight + 1f))
                    }
                    if (window.endKnown) {
                        // The end label is skipped when it would overlap the start label.
                        val fits = !window.startKnown ||
                            we - ws > startLabel.size.width + endLabel.size.width + 4f
                        if (fits) {
                            // The end label is right-aligned to the window end but never moves
                            // into the left padding.
                            val x = (we - endLabel.size.width).coerceAtLeast(padX)
                            drawText(endLabel, topLeft = Offset(x, plotHeight + 1f))
                        }
                    }
                }

                drawPlotCaption(textMeasurer, "Year", scaleLabelStyle, scaleLabelColor)
            }
        }
    }
}
