/*
 * Renders a forecast panel: a status row giving the source and cache age with a refresh button,
 * any error message, and, when hourly slots exist, a chart of three colour-coded quality bars, a
 * day/night strip, a local-time axis and a legend. ForecastSection reads the slots and location
 * from ConfigTargets and hands them to ForecastBarChart. ForecastBarChart sorts the slots by time
 * once and passes the same list to every row, so slot i fills the same horizontal band (width /
 * count) in each row. Every chart row keeps an 84dp left column for labels, and the legend and
 * axis title are shifted by the same 84dp to line up with it.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.forecast.ForecastSlot
import com.taldarix.nightfront.forecast.ForecastSourceBinding
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.components.AxisTitleText
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.components.chartLabelFontSize
import com.taldarix.nightfront.theme.LocalAppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

@Composable
fun ForecastSection(state: ConfigTargets, binding: ForecastSourceBinding, modifier: Modifier = Modifier) {
    // The stub binding changes the banner colour and replaces the status text with a
    // simulated-data notice.
    val isStub = binding.id == "stub"
    val scope = rememberCoroutineScope()
    // Set while a refresh started here runs.
    var refreshing by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While the binding reports isNone, only a padded spinner is shown, with no status row,
        // error text or chart.
        if (binding.isNone) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Box(modifier = Modifier.fillMaxWidth().padding(120.dp)) { CircularProgressIndicator() }
            }
        } else {
            val slots = state.forecastHours
            val location = state.location
            // The age is reloaded on Dispatchers.IO whenever the binding, slot list or location
            // changes, so a fresh fetch updates the "cached" text. It stays null while loading and
            // when the binding has no cacheTag, and in both cases the banner reads as a live
            // forecast.
            val age by produceState<Double?>(null, binding, slots, location) {
                val tag = binding.cacheTag
                value = if (tag == null) null else withContext(Dispatchers.IO) { forecastAgeHours(state, tag) }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color =
                    if (isStub) MaterialTheme.colorScheme.tertiaryContainer
                    else MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val text = when {
                        isStub -> "Simulated forecast \u2014 no live source available"
                        // The age is in hours with one decimal, so an age of 2.34 reads "cached
                        // 2.3h ago".
                        age != null -> "${binding.label} \u2014 cached %.1fh ago".format(age)
                        else -> "${binding.label} \u2014 live forecast"
                    }
                    Text(text, style = MaterialTheme.typography.bodySmall)
                    HoverTip("Fetch a new forecast; Astrospheric shows its credit cost") {
                        // The button is disabled while `refreshing` is true, so a second click
                        // can't start another refresh from this section until the first one ends.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    refreshing = true
                                    // The finally block resets the flag even when applyForecast
                                    // throws, so the button never stays disabled.
                                    try {
                                        state.applyForecast(binding.provider, refresh = true)
                                    } finally {
                                        refreshing = false
                                    }
                                }
                            },
                            enabled = !refreshing,
                        ) {
                            if (refreshing) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                Spacer(modifier = Modifier.width(6.dp))
                            }
                            // When the binding reports a credit cost it is shown on the button,
                            // for example "Refresh (5 credits)".
                            val label = binding.callCostCredits?.let { "Refresh ($it credits)" } ?: "Refresh"
                            Text(label)
                        }
                    }
                }
            }

            state.forecastError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            if (state.forecastHours.isNotEmpty()) {
                ForecastBarChart(state.forecastHours, state.location)
                Spacer(modifier = Modifier.height(4.dp))
                // The 84dp start padding matches the label column of the chart rows, so the legend
                // starts under the bars.
                ForecastLegend(Modifier.padding(start = 84.dp))
            } else if (!refreshing) {
                Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    Text(
                        "No forecast data. Click Refresh.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun ForecastBarChart(slots: List<ForecastSlot>, location: Location) {
    // All rows index into this sorted list, so they depend on it being in time order and evenly
    // spaced.
    val sorted = remember(slots) { slots.sortedBy { it.epochSec } }
    if (sorted.isEmpty()) return
    val sunUp = remember(sorted, location) { computeSunUpFlags(sorted, location) }
    // Instant.now() is read only when the sorted list changes, so the marker shows the time at
    // which the slots last changed.
    val nowFrac = remember(sorted) { nowFraction(sorted) }
    // This label comes from the slot nearest to now, even when now lies outside the forecast span.
    val nowLabel = remember(sorted) { nearestRatingLabel(sorted) }

    Column(modifier = Modifier.fillMaxWidth()) {
        ForecastBar("Cloud", sorted, nowFrac) { cloudClearness(it) }
        ForecastBar("Transparency", sorted, nowFrac) { transparencyScale(it) }
        ForecastBar("Seeing", sorted, nowFrac) { seeingScale(it) }
        nowLabel?.let {
            Text(
                "Seeing now: $it",
                modifier = Modifier.padding(start = 84.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        DayIndicatorBar(sorted, sunUp)
        ForecastTimeAxis(sorted, location)
        Row(modifier = Modifier.fillMaxWidth()) {
            Spacer(modifier = Modifier.width(84.dp))
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                AxisTitleText("Local time (h)")
            }
        }
    }
}

/**
 * The sun's RA/Dec at each slot's time is converted to altitude for the location. A slot counts as
 * day only when the altitude is strictly above 0°.
 */
private fun computeSunUpFlags(slots: List<ForecastSlot>, location: Location): List<Boolean> =
    slots.map { slot ->
        val (ra, dec) = TwilightCalculator.sunPosition(slot.epochSec)
        HorizonCalculator.altitudeOf(ra, dec, location, slot.epochSec) > 0.0
    }

/**
 * Returns where "now" falls across the chart as a 0..1 fraction, or null when there are fewer than
 * two slots or now is outside the span. The spacing is taken from the first two slots, and one
 * step is added past the last slot so the final bar gets a full slot's width. Example: slots at 0,
 * 3600 and 7200 give a span of 0..10800, and now = 5400 gives 0.5, which is the middle of the
 * second bar.
 */
private fun nowFraction(slots: List<ForecastSlot>): Float? {
    if (slots.size < 2) return null
    val step = slots[1].epochSec - slots[0].epochSec
    val first = slots.first().epochSec
    val last = slots.last().epochSec + step
    val now = java.time.Instant.now().epochSecond
    if (now !in first..last) return null
    return ((now - first).toFloat() / (last - first).toFloat())
}

private fun nearestRatingLabel(slots: List<ForecastSlot>): String? {
    val now = java.time.Instant.now().epochSecond
    // minByOrNull returns null only for an empty list. On a tie in distance, the earlier slot
    // wins.
    val slot = slots.minByOrNull { kotlin.math.abs(it.epochSec - now) } ?: return null
    return com.taldarix.nightfront.forecast.ratingLabel(slot.seeing)
}

/**
 * Draws one labelled row. Each slot's quality score (0 = worst, 1 = best) becomes a colour band of
 * equal width, with border lines at the top and bottom and an optional vertical "now" marker.
 */
@Composable
private fun ForecastBar(
    label: String,
    slots: List<ForecastSlot>,
    nowFrac: Float?,
    quality: (ForecastSlot) -> Float,
) {
    val colors = LocalAppColors.current
    Row(modifier = Modifier.fillMaxWidth().height(46.dp), verticalAlignment = Alignment.CenterVertically) {
        // This 84dp label column is the width that every other row and the legend offset by.
        Box(modifier = Modifier.width(84.dp).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
            Text(
                label,
                modifier = Modifier.padding(end = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
            val count = slots.size
            // With zero slots, returning early avoids dividing the width by zero.
            if (count == 0) return@Canvas
            val barWidth = size.width / count
            slots.forEachIndexed { index, slot ->
                drawRect(
                    color = colors.qualityColor(quality(slot)),
                    topLeft = Offset(index * barWidth, 0f),
                    // half a pixel of overlap hides seams between neighbouring bars
                    size = Size(barWidth + 0.5f, size.height),
                )
            }
            drawLine(colors.chartBorder, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1f)
            drawLine(
                colors.chartBorder,
                Offset(0f, size.height),
                Offset(size.width, size.height),
                strokeWidth = 1f,
            )
            if (nowFrac != null) {
                // The marker position uses the same fraction-of-width layout as the bars, so it
                // falls inside the slot that contains now.
                val x = nowFrac * size.width
                drawLine(colors.nowMarker, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.5f)
            }
        }
    }
}

@Composable
private fun DayIndicatorBar(slots: List<ForecastSlot>, sunUpFlags: List<Boolean>) {
    val colors = LocalAppColors.current
    Row(modifier = Modifier.fillMaxWidth().height(8.dp)) {
        Spacer(modifier = Modifier.width(84.dp))
        Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
            if (slots.isEmpty()) return@Canvas
            val barWidth = size.width / slots.size
            slots.forEachIndexed { index, _ ->
                // slots without a flag count as night
                val sunIsUp = sunUpFlags.getOrElse(index) { false }
                drawRect(
                    color = if (sunIsUp) colors.daytime else colors.nighttime,
                    topLeft = Offset(index * barWidth, 0f),
                    size = Size(barWidth + 0.5f, size.height),
                )
            }
        }
    }
}

@Composable
private fun ForecastTimeAxis(sorted: List<ForecastSlot>, location: Location) {
    // Tick labels use the location's own time zone, not the device zone.
    val zone = remember(location) { resolveZoneId(location) }
    val textMeasurer = rememberTextMeasurer()
    val colors = LocalAppColors.current
    val hourStyle = remember(colors) { TextStyle(color = colors.axisHourLabel, fontSize = chartLabelFontSize) }
    val dateStyle = remember(colors) { TextStyle(color = colors.axisDateLabel, fontSize = chartLabelFontSize) }
    val formatter = remember { DateTimeFormatter.ofPattern("M/d") }
    Row(
        modifier = Modifier.fillMaxWidth().height(34.dp),
    ) {
        Spacer(modifier = Modifier.width(84.dp))
        Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
            if (sorted.isEmpty()) return@Canvas
            val count = sorted.size
            // Ticks go at each slot's left edge by index, not by timestamp, so they line up with
            // the bars above.
            val step = size.width / count
            drawLine(colors.axisLine, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1f)
            var previous: ZonedDateTime? = null
            sorted.forEachIndexed { index, slot ->
                val time = Instant.ofEpochSecond(slot.epochSec).atZone(zone)
                val x = index * step
                val last = previous
                // The first slot always counts as a new day, so the axis always starts with a date
                // label.
                val newDay = last == null || time.toLocalDate() != last.toLocalDate()
                // a new six-hour block gets a shorter tick with the hour
                val newBlock = last != null && time.hour / 6 != last.hour / 6
                // Day boundaries take priority over six-hour blocks. At 23:00 then 00:00, only the
                // date is drawn at the 00:00 slot, not "00".
                if (newDay) {
                    drawLine(colors.dayTick, Offset(x, 0f), Offset(x, size.height * 0.65f), strokeWidth = 1f)
                    // The M/d pattern prints 5 March as "3/5".
                    val dateText = time.toLocalDate().format(formatter)
                    val layout = textMeasurer.measure(dateText, dateStyle)
                    drawText(layout, topLeft = Offset(x + 2f, 2f))
                } else if (newBlock) {
                    drawLine(colors.sixHourTick, Offset(x, 0f), Offset(x, size.height * 0.4f), strokeWidth = 1f)
                    // Two-digit hour with zero padding, for example 6 becomes "06".
                    val hourText = "%02d".format(time.hour)
                    val layout = textMeasurer.measure(hourText, hourStyle)
                    drawText(layout, topLeft = Offset(x + 1f, size.height * 0.42f))
                }
                previous = time
            }
        }
    }
}

@Composable
private fun ForecastLegend(modifier: Modifier = Modifier) {
    val colors = LocalAppColors.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GradientSwatch()
        Text(
            "worst \u2192 best",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Box(modifier = Modifier.size(18.dp, 8.dp).background(colors.daytime))
        Text(
            "= daytime",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun GradientSwatch() {
    val colors = LocalAppColors.current
    Canvas(modifier = Modifier.size(64.dp, 14.dp)) {
        // Dividing i by steps - 1 makes the 16 samples run from exactly 0 to exactly 1 (0, 1/15,
        // ..., 1), so both ends of the quality scale appear.
        val steps = 16
        val stepWidth = size.width / steps
        for (i in 0 until steps) {
            drawRect(
                color = colors.qualityColor(i.toFloat() / (steps - 1)),
                topLeft = Offset(i * stepWidth, 0f),
                size = Size(stepWidth + 0.5f, size.height),
            )
        }
    }
}

/**
 * Inverts cloud cover so that a clear sky scores high: 0% gives 1.0, 40% gives 0.6 and 100% gives
 * 0.0.
 */
private fun cloudClearness(slot: ForecastSlot): Float = 1.0f - slot.cloudCoverPct / 100.0f

/**
 * Maps a transparency value of 1 to 0 and 8 to 1, and 4.5 to 0.5. The result is not clamped, so
 * values outside 1..8 fall outside 0..1.
 */
private fun transparencyScale(slot: ForecastSlot): Float = (slot.transparency - 1.0f) / 7.0f

/**
 * Uses the same linear 1..8 to 0..1 mapping as transparency, so higher seeing values move towards
 * the "best" colour.
 */
private fun seeingScale(slot: ForecastSlot): Float = (slot.seeing - 1.0f) / 7.0f
