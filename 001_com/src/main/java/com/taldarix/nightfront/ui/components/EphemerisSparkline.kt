/*
 * Draws a chart of the dark hours available each sampled night for one sky position.
 * EphemerisSparkline samples the nights through FeasibilityFinder and derives a feasible window
 * from them. It resolves theme colours and text styles, then passes everything to drawChart inside
 * an InfoTip. drawChart maps dates linearly onto x across the first-to-last sample span and maps
 * hours onto y, clamped to 0..maxHours. It paints gridlines, the filled area, the outline, the
 * today marker, the 10 h label, the window dates and the caption, in that order, so later layers
 * sit on top.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.EphemerisSample
import com.taldarix.nightfront.astro.FeasibilityFinder
import com.taldarix.nightfront.astro.FeasibleWindow
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Reusable year-of-nights availability chart for a fixed sky position. */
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
) {
    // Sampling reruns only when one of these keys changes; maxNightHours is not a key because it
    // only scales the drawing.
    val samples = remember(raDeg, decDeg, location, twilightType, minAltitudeDeg, horizon, today) {
        FeasibilityFinder.sampleNights(
            raDeg,
            decDeg,
            location,
            twilightType,
            minAltitudeDeg,
            today,
            horizon = horizon,
        )
    }
    val window = remember(samples, today) {
        FeasibilityFinder.findFeasibleWindow(samples, 0.0, today)
    }
    // Theme colours are read here during composition, because MaterialTheme cannot be read from
    // inside the DrawScope lambda.
    val scheme = MaterialTheme.colorScheme
    val line = scheme.primary
    val fill = line.copy(alpha = 0.18f)
    val marker = scheme.tertiary
    val grid = scheme.outline
    val labelColor = scheme.onSurfaceVariant
    val measurer = rememberTextMeasurer()
    val dateStyle = TextStyle(color = labelColor, fontSize = chartLabelFontSize)
    val scaleStyle = TextStyle(color = grid, fontSize = chartLabelFontSize)
    val captionStyle = chartCaptionStyle()
    val captionColor = chartCaptionColor()

    InfoTip(
        "Dark hours above your floor across the year; the marker is today",
        modifier = modifier,
    ) {
        Box(Modifier.fillMaxSize()) {
            Canvas(Modifier.fillMaxSize()) {
                drawChart(
                    samples = samples,
                    maxHours = maxNightHours,
                    today = today,
                    window = window,
                    fill = fill,
                    line = line,
                    marker = marker,
                    grid = grid,
                    measurer = measurer,
                    scaleStyle = scaleStyle,
                    dateStyle = dateStyle,
                    captionStyle = captionStyle,
                    captionColor = captionColor,
                )
            }
        }
    }
}

private fun DrawScope.drawChart(
    samples: List<EphemerisSample>,
    maxHours: Double,
    today: LocalDate,
    window: FeasibleWindow?,
    fill: Color,
    line: Color,
    marker: Color,
    grid: Color,
    measurer: TextMeasurer,
    scaleStyle: TextStyle,
    dateStyle: TextStyle,
    captionStyle: TextStyle,
    captionColor: Color,
) {
    // The empty check matters because drawChart reads first() and last(), and a non-positive
    // maxHours would make yFor divide by zero or by a negative value.
    if (samples.isEmpty() || maxHours <= 0.0) return
    // The bottom band holds the window date labels, and the left band holds the 10 h label.
    val bottom = 17.dp.toPx()
    val leftPad = 28.dp.toPx()
    val plotHeight = size.height - bottom
    val plotWidth = size.width - leftPad

    // Each date's day offset from the first sample is divided by the whole span. For a 364-day
    // span, a date 91 days in lands at leftPad + 0.25 × plotWidth. The span is at least 1, so a
    // single sample does not divide by zero.
    fun xFor(date: LocalDate): Float {
        val first = samples.first().date
        val last = samples.last().date
        val span = ChronoUnit.DAYS.between(first, last).coerceAtLeast(1L)
        return leftPad + ChronoUnit.DAYS.between(first, date).toFloat() / span * plotWidth
    }

    // The value is inverted because canvas y grows downward. With maxHours 12, a night with 6
    // hours lands at plotHeight / 2, and anything above 12 is pinned to the top.
    fun yFor(hours: Double): Float =
        plotHeight - (hours.coerceIn(0.0, maxHours) / maxHours * plotHeight).toFloat()

    val points = samples.map { Offset(xFor(it.date), yFor(it.availableHours)) }

    // Month gridlines, stronger at the start of each quarter.
    var month = samples.first().date.withDayOfMonth(1).plusMonths(1)
    val end = samples.last().date
    // Lines start at the first of the month after the first sample and stop before the last sample
    // date.
    while (month.isBefore(end)) {
        val x = xFor(month)
        // January, April, July and October give (monthValue - 1) % 3 == 0, so they get the
        // stronger alpha.
        val color = grid.copy(alpha = if ((month.monthValue - 1) % 3 == 0) 0.34f else 0.16f)
        drawLine(color, Offset(x, 0f), Offset(x, plotHeight), strokeWidth = 1f)
        month = month.plusMonths(1)
    }

    // Fill the availability area.
    val area = Path().apply {
        // Starting and ending on the baseline closes the shape along the bottom, so the fill
        // reaches the axis.
        moveTo(leftPad, plotHeight)
        lineThrough(points)
        lineTo(leftPad + plotWidth, plotHeight)
        close()
    }
    drawPath(area, color = fill)
    drawPath(
        Path().apply {
            // The outline starts at the first point rather than at the baseline, so its stroke has
            // no vertical edges.
            moveTo(points.first().x, points.first().y)
            lineThrough(points)
        },
        color = line,
        style = Stroke(width = 1.6f),
    )

    // Today marker.
    val todayX = xFor(today)
    // todayX is not clamped, so a today outside the sampled span lands outside the plot area.
    drawLine(marker, Offset(todayX, 0f), Offset(todayX, plotHeight), strokeWidth = 1.4f)

    // Label the 10 h level on the axis.
    if (10.0 < maxHours) {
        // The label sits in the left padding, vertically centred on the 10 h level.
        val y = yFor(10.0)
        val scale = measurer.measure("10h", scaleStyle)
        drawText(scale, topLeft = Offset(0f, y - scale.size.height / 2f))
    }

    // Label the feasible window's start and end dates below the plot.
    if (window != null) {
        // The subtraction of 1f keeps a window end at the last sample just inside the right edge.
        val x1 = xFor(window.startDate).coerceIn(leftPad, leftPad + plotWidth - 1f)
        val x2 = xFor(window.endDate).coerceIn(leftPad, leftPad + plotWidth - 1f)
        val startLabel = measurer.measure(dateFormatter.format(window.startDate), dateStyle)
        val endLabel = measurer.measure(dateFormatter.format(window.endDate), dateStyle)
        // The start label is pulled left if it would run past the canvas's right edge.
        drawText(
            startLabel,
            topLeft = Offset(x1.coerceAtMost(size.width - startLabel.size.width), plotHeight + 1f),
        )
        // Only draw the end date when both labels fit side by side.
        if (x2 - x1 > startLabel.size.width + endLabel.size.width + 4f) {
            // The end label is right-aligned to the window end. For example, with x1 100, x2 220
            // and labels 50 and 55 wide, 120 exceeds 109, so it is drawn.
            drawText(
                endLabel,
                topLeft = Offset((x2 - endLabel.size.width).coerceAtLeast(leftPad), plotHeight + 1f),
            )
        }
    }

    drawAxisCaption(measurer, "Year", captionStyle, captionColor)
}

/**
 * The pattern gives a short month and day such as "Mar 5", in the default locale. The formatter is
 * immutable, so one shared instance serves every draw.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("MMM d")
