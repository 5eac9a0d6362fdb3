package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.ui.theme.ChartColors
import com.taldarix.nightfront.theme.LocalAppColors

/**
 * Forecast ribbon drawn beneath the schedule timeline: one row per entry of [layers] plus a
 * moon row, all sharing the timeline's time-to-x mapping for [axis] so rows stay aligned.
 *
 * [forecastSlots] are clipped to the night windows of [axis]; slots outside every night are
 * dropped, and nothing is drawn when no slot overlaps a night.
 */
@Composable
fun ScheduleForecastBar(
    forecastSlots: List<ForecastSlot>,
    axis: NightTimeAxis,
    location: Location,
    modifier: Modifier = Modifier,
) {
    // Sorting first makes the step from the first pair a forward gap. A duplicate first timestamp
    // gives a step of 0, and that slot's span then has zero length.
    val slots = remember(forecastSlots) { forecastSlots.sortedBy { it.epochSec } }
    // Forecast step, taken from the first consecutive pair; hourly when there are fewer slots.
    val stepSec = remember(slots) {
        if (slots.size >= 2) slots[1].epochSec - slots[0].epochSec else 3600L
    }
    val hourly = remember(slots, axis, stepSec) {
        slots.mapNotNull { slot ->
            val end = slot.epochSec + stepSec
            // The first night window this slot overlaps (if any); the segment is clipped to it.
            val night = axis.nights.firstOrNull { slot.epochSec < it.last && end > it.first }
                ?: return@mapNotNull null
            // The span is clipped to the night. For example, a slot at 1000 with a 3600 step, in a
            // night starting at 2800, spans 2800 to 4600.
            SlotSpan(slot, startSec = maxOf(slot.epochSec, night.first), endSec = minOf(end, night.last))
        }
    }
    // With no slot inside any night, the whole bar is skipped, including the moon row.
    if (hourly.isEmpty()) return

    val textMeasurer = rememberTextMeasurer()
    val colors = LocalAppColors.current
    val labelStyle = remember(colors) { labelStyle(colors) }
    // Moon interference sampled in about 40 bands per night, each valued at its midpoint.
    val moon = remember(axis, location) {
        axis.nights.flatMap { night ->
            val bandSec = ((night.last - night.first) / 40).coerceAtLeast(1L)
            generateSequence(night.first) { it + bandSec }
                .takeWhile { it < night.last }
                .map { start ->
                    val end = minOf(start + bandSec, night.last)
                    // Integer division, so the midpoint rounds down to a whole second.
                    val midpoint = (start + end) / 2
                    val value = intensity(
                        illuminated = MoonPosition.illuminatedFraction(midpoint),
                        altitude = MoonPosition.altitudeAt(location, midpoint),
                    )
                    ValueSegment(start, end, value)
                }
                .toList()
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // The description element is not used for drawing.
        layers.forEach { (label, _, valueOf) ->
            Canvas(modifier = Modifier.fillMaxWidth().height(BAR_HEIGHT)) {
                drawValueRow(hourly, label, valueOf, textMeasurer, labelStyle, colors, axis)
            }
        }
        Canvas(modifier = Modifier.fillMaxWidth().height(BAR_HEIGHT)) {
            drawMoonRow(colors, moon, textMeasurer, labelStyle, axis)
        }
    }
}

/**
 * Moon interference for one sample, in 0..1: the illuminated fraction scaled by altitude
 * (0.55 at the horizon, full from 45° up); zero while the Moon is below the horizon.
 */
private fun intensity(illuminated: Double, altitude: Double): Float {
    if (altitude <= 0.0) return 0f
    // Altitude 22.5° gives a factor of 0.5, so illumination 0.8 yields 0.8 × 0.775 = 0.62.
    val altitudeFactor = (altitude / 45.0).coerceIn(0.0, 1.0)
    // The clamp keeps the result in 0..1 even if the illuminated fraction falls outside that
    // range.
    return (illuminated * (0.55 + 0.45 * altitudeFactor)).toFloat().coerceIn(0f, 1f)
}

/**
 * The value rows above the Moon row: label, description, and the slot's value in 0..1
 * (higher is better).
 */
private val layers: List<Triple<String, String, (ForecastSlot) -> Float>> =
    listOf(
        Triple("Cloud", "Cloud", ::cloudFraction),
        Triple("Transparency", "Transparency", ::transparencyFraction),
        Triple("Seeing", "Seeing", ::seeingFraction),
    )

/** Height of each ribbon row. */
private val BAR_HEIGHT = 24.dp

/** Width of the label column left of the plot area. */
private fun DrawScope.labelGutter(): Float = 180.dp.toPx()

/**
 * One value row: each slot span is drawn as a rectangle colored by its value, then the row's
 * label and separators are drawn.
 */
private fun DrawScope.drawValueRow(
    hourly: List<SlotSpan>,
    label: String,
    valueOf: (ForecastSlot) -> Float,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    c: ChartColors,
    axis: NightTimeAxis,
) {
    for (span in hourly) {
        val left = xForTime(span.startSec, axis)
        // At least a pixel wide so a very short span stays visible.
        val width = (xForTime(span.endSec, axis) - left).coerceAtLeast(1f)
        drawRect(
            color = c.qualityColor(valueOf(span.slot)),
            topLeft = Offset(left, 2f),
            size = Size(width, size.height - 4f),
        )
    }
    // This is drawn after the rectangles so the separator lines sit on top of them.
    drawLabel(label, textMeasurer, labelStyle, c.gridLine)
}

/**
 * The moon row: a track across the plot area, then a gray segment for every sample with a
 * non-zero moon value, brighter for stronger interference.
 */
private fun DrawScope.drawMoonRow(
    c: ChartColors,
    values: List<ValueSegment>,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    axis: NightTimeAxis,
) {
    // The track is drawn first so the segments cover it. Where the value is zero, the track stays
    // visible.
    drawRect(
        color = c.moonTrack,
        topLeft = Offset(labelGutter(), 2f),
        size = Size(size.width - labelGutter(), size.height - 4f),
    )
    for (segment in values) {
        // Zero-value samples are skipped, which leaves the bare track showing.
        if (segment.value > 0f) {
            val left = xForTime(segment.start, axis)
            // At least a pixel wide so a very short segment stays visible.
            val width = (xForTime(segment.end, axis) - left).coerceAtLeast(1f)
            drawRect(
                color = moonColor(segment.value, c),
                topLeft = Offset(left, 2f),
                size = Size(width, size.height - 4f),
            )
        }
    }
    drawLabel("Moon", textMeasurer, labelStyle, c.gridLine)
}

/**
 * Draws [label] right-aligned in the label gutter, vertically centered, and lines along the
 * row's top and bottom edges across the plot area.
 */
private fun DrawScope.drawLabel(
    label: String,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    lineColor: Color,
) {
    val measured = textMeasurer.measure(label, labelStyle)
    // The 8 px gap keeps the text off the plot area's left edge.
    val x = labelGutter() - measured.size.width - 8f
    val y = (size.height - measured.size.height) / 2f
    drawText(measured, topLeft = Offset(x, y))
    drawLine(
        color = lineColor,
        start = Offset(labelGutter(), 0f),
        end = Offset(size.width, 0f),
        strokeWidth = 1f,
    )
    drawLine(
        color = lineColor,
        start = Offset(labelGutter(), size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 1f,
    )
}

fun labelStyle(c: ChartColors) = TextStyle(
    color = c.labelText,
    fontSize = chartLabelFontSize,
)

/** The colour between the theme's dim and bright moon colours for an intensity in 0..1. */
fun moonColor(intensity: Float, c: ChartColors): Color =
    // This is linear interpolation; intensity 0.5 gives the midpoint. Out-of-range intensities
    // are clamped to the end colours.
    lerp(c.moonDim, c.moonBright, intensity.coerceIn(0f, 1f))

/** Maps the 1–8 seeing scale onto 0..1. */
private fun seeingFraction(q: ForecastSlot): Float = ((q.seeing - 1f) / 7f)

/** @return 1 (no clouds) … 0 (total overcast). */
private fun cloudFraction(q: ForecastSlot): Float = 1f - (q.cloudCoverPct / 100f)

/** Maps the 1–8 transparency scale onto 0..1. */
private fun transparencyFraction(q: ForecastSlot): Float = ((q.transparency - 1f) / 7f)

/** X-coordinate for a UTC instant, within the plot area right of the label gutter. */
private fun DrawScope.xForTime(epochSec: Long, axis: NightTimeAxis): Float =
    labelGutter() + axis.fractionAt(epochSec) * (size.width - labelGutter())

/// A slot's time extent: it starts at [startSec] and reaches [endSec].
private class SlotSpan(val slot: ForecastSlot, val startSec: Long, val endSec: Long)

/** One moon sample: its time extent and its interference in 0..1. */
private class ValueSegment(val start: Long, val end: Long, val value: Float)
