/*
 * Draws a night-by-night imaging schedule as a Gantt chart on a Compose Canvas, with a legend row
 * of plan colors below it. GanttChart derives the time scale from the session's twilight ranges,
 * builds a plan-name-to-color map, prepares zone-aware formatters and hands everything to
 * drawGanttBars. drawGanttBars paints in a fixed order: background, header separator, night
 * dividers with date and two-hour labels, lane stripes with target names and windows, slot bars,
 * and finally the outer border. Each timestamp becomes an x position through timeToX. The bars and
 * the legend use the same color lookup, so a legend dot matches its bars.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.CatalogEntry
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.LocationZoneResolver
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.ui.theme.AppColors
import com.taldarix.nightfront.ui.theme.LocalAppColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun GanttChart(
    schedule: Schedule,
    session: ImagingSession,
    modifier: Modifier = Modifier,
    filterDefinitions: List<CatalogEntry> = emptyList(),
    targetOrder: List<Target> = session.targets,
) {
    // Nothing to draw without lanes or slots
    if (targetOrder.isEmpty() || schedule.slots.isEmpty()) return

    // If the scale yields no nights, there is no axis to draw, so the composable returns before
    // emitting either the canvas or the legend.
    val timeScale = TimeScale.from(session.twilightRanges)
    if (timeScale.twilights.isEmpty()) return

    // Build plan-name -> color mapping from the filter definitions that carry a parsable color
    val nameToFilter = remember(filterDefinitions) {
        // Entries whose colorHex does not parse are dropped, so their plans fall back to
        // colorForName. When names are duplicated, toMap keeps the last entry. The map is rebuilt
        // only when filterDefinitions changes.
        filterDefinitions
            .mapNotNull { entry ->
                val filter = parseFilterColor(entry.colorHex)
                if (filter != null) entry.name to filter else null
            }
            .toMap()
    }

    // Header height plus one row per target
    val canvasHeight = (46f + targetOrder.size * 44f).dp

    // Labels are formatted in the session location's time zone
    val zone = LocationZoneResolver.resolveZone(session.location)
    // Date labels format a LocalDate already shifted into the zone. Hour labels format a raw
    // Instant, which needs withZone to resolve the HH field.
    val dateFormatter = DateTimeFormatter.ofPattern("M/d").withZone(zone)
    val hourFormatter = DateTimeFormatter.ofPattern("HH").withZone(zone)
    // Keeps one measurer across recompositions, so text layout caching survives redraws.
    val textMeasurer = rememberTextMeasurer()
    val appColors = LocalAppColors.current
    val labels = rememberChartLabels(appColors)

    // The height of 46dp plus 44dp per lane must agree with topOffsetPx and rowHeightPx in
    // drawGanttBars. For example, 3 targets give 46 + 132 = 178dp, exactly enough for every lane.
    Canvas(
        modifier = modifier.fillMaxWidth().height(canvasHeight)
    ) {
        drawGanttBars(
            appColors = appColors,
            twilights = timeScale.twilights,
            targetOrder = targetOrder,
            schedule = schedule,
            timeScale = timeScale,
            nightOffsets = timeScale.nightOffsets,
            totalSeconds = timeScale.totalSeconds,
            nightDurations = timeScale.nightDurations,
            zone = zone,
            dateFormatter = dateFormatter,
            textMeasurer = textMeasurer,
            labels = labels,
            hourFormatter = hourFormatter,
            session = session,
            nameToFilter = nameToFilter,
            drawScope = this,
        )
    }

    // Collect unique plan names of the assigned slots for the legend
    val legendTargets = remember(schedule) {
        // Only assigned slots with a plan contribute names. They are de-duplicated and sorted
        // alphabetically, so the legend order does not depend on slot order.
        schedule.slots
            .filter { it.isAssigned }
            .mapNotNull { it.block?.plan?.name }
            .distinct()
            .sorted()
    }

    // Legend
    Spacer(modifier = Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (name in legendTargets) {
            // Uses the same lookup as the bars, so a parsed filter color wins over the
            // name-derived fallback.
            val dotColor = nameToFilter[name] ?: colorForName(name)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Canvas(
                    modifier = Modifier.size(12.dp)
                ) {
                    drawCircle(color = dotColor)
                    // The outline ring is drawn only when the theme supplies a color for it.
                    appColors.legendOutline?.let { outline ->
                        drawCircle(color = outline, style = Stroke(width = 1f))
                    }
                }
                Text(name, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// Converts epoch-seconds to screen X by proportional mapping of the visible twilight window.
private fun timeToX(labelWidthPx: Float, timeScale: TimeScale, usableWidthPx: Float, epochSec: Long): Float =
    labelWidthPx + timeScale.fractionAt(epochSec) * usableWidthPx

// Draws the time axis header, the target lanes and the schedule bars.
private fun drawGanttBars(
    appColors: AppColors,
    twilights: List<LongRange>,
    targetOrder: List<Target>,
    schedule: Schedule,
    timeScale: TimeScale,
    nightOffsets: List<Float>,
    totalSeconds: Float,
    nightDurations: List<Float>,
    zone: ZoneId,
    dateFormatter: DateTimeFormatter,
    textMeasurer: TextMeasurer,
    labels: ChartLabels,
    hourFormatter: DateTimeFormatter,
    session: ImagingSession,
    nameToFilter: Map<String, Color>,
    drawScope: DrawScope,
) {
    // These sizes must stay in step with the canvas height computed in GanttChart, or the lanes
    // will overflow or leave a gap.
    val rowHeightPx = with(drawScope) { 44.dp.toPx() }
    val labelWidthPx = with(drawScope) { 180.dp.toPx() }
    val topOffsetPx = with(drawScope) { 46.dp.toPx() }
    val barInsetPx = with(drawScope) { 6.dp.toPx() }
    val barTextMinWidthPx = with(drawScope) { 32.dp.toPx() }

    // The time axis spans from the right edge of the label column to the canvas edge.
    val usableWidth = drawScope.size.width - labelWidthPx

    val xOf = { epochSec: Long -> timeToX(labelWidthPx, timeScale, usableWidth, epochSec) }

    // Background — full canvas
    drawScope.drawRect(
        color = appColors.background,
        topLeft = Offset.Zero,
        size = Size(drawScope.size.width, drawScope.size.height)
    )

    // Separator between the time axis header and the lanes
    drawScope.drawLine(
        color = appColors.border,
        start = Offset(labelWidthPx, topOffsetPx),
        end = Offset(drawScope.size.width, topOffsetPx),
        strokeWidth = 1f
    )

    // Night separators, date labels and time markers (two-hour intervals)
    twilights.forEachIndexed { night, tw ->
        val nightX = labelWidthPx + nightOffsets[night] / totalSeconds * usableWidth
        // Position and width are proportional to the night's offset and duration. For example,
        // with 36000 total seconds, an offset of 18000 and 600px usable width, the night starts
        // 300px after the label column.
        val nightWidth = nightDurations[night] / totalSeconds * usableWidth
        // The first night begins at the label column, so it gets no divider.
        if (night > 0) {
            drawScope.drawLine(
                color = appColors.nightDivider,
                start = Offset(nightX, 0f),
                end = Offset(nightX, drawScope.size.height),
                strokeWidth = 1.5f
            )
        }

        val dateTxt = Instant.ofEpochSecond(tw.first).atZone(zone).toLocalDate().format(dateFormatter)
        val dateLayout = textMeasurer.measure(dateTxt, labels.dateLabel)
        // The date is centered over its night but clamped to start at least 2px inside it, so a
        // label wider than a short night cannot drift left over the previous night.
        val dateX = (nightX + nightWidth / 2f - dateLayout.size.width / 2f).coerceAtLeast(nightX + 2f)
        drawScope.drawText(
            dateLayout,
            topLeft = Offset(dateX, 2f),
        )

        // The first tick is the next multiple of 7200 strictly after the twilight start. For
        // example, a start of 10000 gives 14400, while a start of exactly 14400 gives 21600. Ticks
        // fall on even UTC hours, so the local hour labels are even only when the zone offset is a
        // whole even number of hours.
        var t = (tw.first / 7200L + 1L) * 7200L
        // tw.last is inclusive, so a tick exactly at the end of twilight is still drawn.
        while (t <= tw.last) {
            val x = xOf(t)
            drawScope.drawLine(
                color = appColors.gridLine,
                start = Offset(x, topOffsetPx),
                end = Offset(x, drawScope.size.height),
                strokeWidth = 0.5f
            )
            val hourTxt = hourFormatter.format(Instant.ofEpochSecond(t))
            val hourLayout = textMeasurer.measure(hourTxt, labels.hourLabel)
            // The hour text sits just above the header separator, centered on its grid line.
            drawScope.drawText(
                hourLayout,
                topLeft = Offset(x - hourLayout.size.width / 2f, topOffsetPx - hourLayout.size.height - 2f),
            )
            t += 7200L
        }
    }

    // Lane backgrounds and labels
    targetOrder.forEachIndexed { lane, target ->
        val laneY = topOffsetPx + lane * rowHeightPx
        // Alternating stripes by lane parity make adjacent lanes distinguishable.
        val laneBg = if (lane % 2 == 0) appColors.laneBackground else appColors.laneBackgroundAlt
        drawScope.drawRect(
            color = laneBg,
            topLeft = Offset(labelWidthPx, laneY),
            size = Size(usableWidth, rowHeightPx)
        )

        // Target name label
        val labelLayout = textMeasurer.measure(targetDisplayName(target), labels.laneLabel)
        drawScope.drawText(
            labelLayout,
            topLeft = Offset(4f, laneY + (rowHeightPx - labelLayout.size.height) / 2f),
        )

        // Target windows are drawn before any slot bar, so bars always paint over them.
        for (tw in twilights) {
            drawScope.drawTargetWindow(target, session, tw, xOf, laneY, rowHeightPx, appColors)
        }
    }

    // Schedule blocks (colored bars)
    for (slot in schedule.slots) {
        // Skipped slots are not drawn. Slots whose target is not in targetOrder, by equality, are
        // dropped as well.
        if (slot.isSkipped) continue
        val lane = targetOrder.indexOf(slot.target)
        if (lane < 0) continue

        val laneY = topOffsetPx + lane * rowHeightPx
        val startX = xOf(slot.start)
        val endX = xOf(slot.end)
        // A minimum of 2px keeps zero-length or reversed slots visible. For example, endX less
        // than startX yields a negative width, which becomes 2.
        val barW = maxOf(endX - startX, 2f)
        val barY = laneY + barInsetPx
        // The 6dp inset at top and bottom leaves a 32dp bar in each 44dp lane.
        val barH = rowHeightPx - barInsetPx * 2f

        if (slot.isAssigned) {
            // isAssigned is relied on to imply a non-null block. The !! throws if that does not
            // hold.
            val planName = slot.block!!.plan.name
            val color = nameToFilter[planName] ?: colorForName(planName)
            drawScope.drawFilterBar(color, Offset(startX, barY), Size(barW, barH), appColors)
        } else {
            // Unassigned slot — show as gray block
            drawScope.drawRect(
                color = appColors.unassigned.copy(alpha = 0.85f),
                topLeft = Offset(startX, barY),
                size = Size(barW, barH),
            )
        }

        // Plan name on bar if space allows
        if (barW > barTextMinWidthPx && slot.isAssigned) {
            // The text is centered in both the bar and the lane. It appears only on assigned bars
            // wider than 32dp.
            val fnLayout = textMeasurer.measure(slot.block!!.plan.name, labels.barLabel)
            drawScope.drawText(
                fnLayout,
                topLeft = Offset(
                    startX + (barW - fnLayout.size.width) / 2f,
                    laneY + (rowHeightPx - fnLayout.size.height) / 2f
                ),
            )
        }
    }

    // Outer border — full canvas
    drawScope.drawRect(
        color = appColors.border,
        topLeft = Offset.Zero,
        size = Size(drawScope.size.width, drawScope.size.height),
        style = Stroke(width = 1f)
    )
}
