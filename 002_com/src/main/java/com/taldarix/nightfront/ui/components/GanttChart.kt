/*
 * Draws a schedule as a Gantt chart on a Compose Canvas, then a legend row of the filters used.
 * The canvas draws, in order: a header with per-night date labels and two-hour ticks, one shaded
 * band per target with trend lines, lanes built from the reservation plan, and then the slots as
 * filter-coloured imaging bars or slew bars. While drawing, each imaging bar's rectangle goes into
 * a list that the canvas shares with its press handler. A secondary-button press looks that list
 * up with findLabelAt and opens a dropdown at the press point, whose item calls onSwitchFilterOff.
 * The bars and the legend take their colours from the same name-to-colour map, falling back to
 * paletteColorFor.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.ui.PlanningMessages
import com.taldarix.nightfront.ui.theme.LocalChartColors
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Session-scheduler Gantt: time is the shared horizontal axis across all nights of the schedule and
 * every target gets its own row-band, in [targetOrder]; timeline lanes follow below the targets.
 * A right-click on a filter bar opens a menu to switch that filter off.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GanttChart(
    schedule: Schedule,
    session: ImagingSession,
    modifier: Modifier = Modifier,
    filterDefinitions: List<FilterDefinition> = emptyList(),
    targetOrder: List<Target> = session.targets,
    switchedOff: Set<String> = emptySet(),
    onSwitchFilterOff: ((String) -> Unit)? = null,
) {
    // Returning here also skips the legend, so nothing at all is composed when there are no
    // targets or no slots.
    if (targetOrder.isEmpty() || schedule.slots.isEmpty()) return
    val axis = NightTimeAxis.fromNights(session.twilightRanges)
    // The axis is built from the twilight ranges, and with no nights there is no time scale to
    // draw against.
    if (axis.nights.isEmpty()) return
    // Filter names map to parsed colours and are recomputed only when the definitions change; an
    // unparsable hex is dropped, and for duplicate names toMap keeps the last one.
    val filterColors = remember(filterDefinitions) {
        filterDefinitions.mapNotNull { definition ->
            parseHexColor(definition.colorHex)?.let { definition.name to it }
        }.toMap()
    }
    val zone = resolveZoneId(session.location)
    // Keyed on session alone, so the timeline rows are rebuilt only when the session changes.
    val timelineRows = remember(session) { buildTimelineRows(session.reservationPlan, zone, session) }
    val timelineLanes = remember(timelineRows) { rowNames(timelineRows) }
    val totalRows = targetOrder.size + timelineLanes.size
    // The height must match the draw constants below (46 dp header, 44 dp per row); for example, 3
    // targets plus 2 lanes gives 46 + 220 = 266 dp.
    val heightDp: Dp = (46f + 44f * totalRows).dp
    val dateFormat = DateTimeFormatter.ofPattern("M/d").withZone(zone)
    val hourFormat = DateTimeFormatter.ofPattern("HH").withZone(zone)
    val textMeasurer = rememberTextMeasurer()
    val colors = LocalChartColors.current
    val textStyles = rememberGanttTextStyles(colors)

    // Hit areas of the filter bars, refilled on every draw.
    val filterBounds = remember { mutableListOf<FilterBounds>() }
    // A non-null offset means the menu is open and also marks where it is anchored.
    var menuOffset by remember { mutableStateOf<Offset?>(null) }
    var selectedName by remember { mutableStateOf<String?>(null) }

    Box(modifier = modifier.fillMaxWidth()) {
        val chartModifier = Modifier.fillMaxWidth().height(heightDp)
        Canvas(
            modifier = if (onSwitchFilterOff == null) {
                chartModifier
            } else {
                // Only presses with the secondary button count, and they are handled in the
                // Initial pass; the position used is that of the first pointer change, in canvas
                // pixels.
                chartModifier.onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { event ->
                    if (!event.buttons.isSecondaryPressed) return@onPointerEvent
                    val position = event.changes.firstOrNull()?.position ?: return@onPointerEvent
                    // A press that misses every recorded filter bar does nothing.
                    val name = findLabelAt(filterBounds, position.x, position.y) ?: return@onPointerEvent
                    selectedName = name
                    menuOffset = position
                }
            },
        ) {
            // Clearing at the start of each draw keeps only the bars drawn in this frame as hit
            // areas.
            filterBounds.clear()
            val rowHeight = 44.dp.toPx()
            val labelW = 180.dp.toPx()
            val rowTop = 46.dp.toPx()
            val barInset = 6.dp.toPx()
            val minLabelWidth = 32.dp.toPx()
            // The plot is everything right of the 180 dp label column, and timeToX maps a time
            // into it through the axis fraction.
            val plotW = size.width - labelW
            val timeToX: (Long) -> Float = { time -> labelW + axis.fractionAt(time) * plotW }

            // background and header line
            drawRect(colors.background, size = size)
            drawLine(colors.gridLine, Offset(labelW, rowTop), Offset(size.width, rowTop), 1f)
            val axisTitle = textMeasurer.measure("Local time (h)", textStyles.axis)
            drawText(
                axisTitle,
                topLeft = Offset(
                    labelW - 8.dp.toPx() - axisTitle.size.width,
                    rowTop - axisTitle.size.height - 2f,
                ),
            )

            // per-night divider, date label and hour ticks
            axis.nights.forEachIndexed { index, night ->
                val nightX = labelW + axis.nightOffsets[index] / axis.totalNightSec * plotW
                // Each night's x and width are its share of total night seconds; for example,
                // nights of 8 h and 10 h on a 900 px plot get 400 px and 500 px.
                val nightW = axis.nightDurations[index] / axis.totalNightSec * plotW
                // The first night starts at the label-column edge and so gets no divider.
                if (index > 0) {
                    drawLine(colors.nightDivider, Offset(nightX, 0f), Offset(nightX, size.height), 1.5f)
                }
                val dateText = Instant.ofEpochSecond(night.first).atZone(zone).toLocalDate().format(dateFormat)
                val dateLabel = textMeasurer.measure(dateText, textStyles.date)
                // The date is centred over its night but clamped so it never starts left of the
                // night's divider.
                drawText(
                    dateLabel,
                    topLeft = Offset(
                        (nightX + nightW / 2f - dateLabel.size.width / 2f).coerceAtLeast(nightX + 2f),
                        2f,
                    ),
                )
                // a tick every two hours, starting at the first full two-hour mark
                var tick = (night.first / 7200L + 1L) * 7200L
                // The first tick lies strictly after night.first, even when night.first is itself
                // on a mark: a start of 7200 gives a first tick at 14400. Ticks fall on multiples
                // of 7200 epoch seconds, and their labels are formatted in the site zone.
                while (tick <= night.last) {
                    val x = timeToX(tick)
                    drawLine(colors.hourTick, Offset(x, rowTop), Offset(x, size.height), 0.5f)
                    val hourLabel = textMeasurer.measure(hourFormat.format(Instant.ofEpochSecond(tick)), textStyles.axis)
                    drawText(
                        hourLabel,
                        topLeft = Offset(x - hourLabel.size.width / 2f, rowTop - hourLabel.size.height - 2f),
                    )
                    tick += 7200L
                }
            }

            // banded target rows
            targetOrder.forEachIndexed { index, target ->
                val y0 = rowTop + index * rowHeight
                // Row shading alternates by index.
                drawRect(
                    if (index % 2 == 0) colors.rowEven else colors.rowOdd,
                    Offset(labelW, y0),
                    Size(plotW, rowHeight),
                )
                val label = textMeasurer.measure(shortLabel(target), textStyles.label)
                drawText(label, topLeft = Offset(4f, y0 + (rowHeight - label.size.height) / 2f))
                // Trend lines are drawn once per night inside the target's band.
                axis.nights.forEach { night ->
                    drawTrendLines(target, session, night, timeToX, y0, rowHeight, colors)
                }
            }

            // timeline lanes below the targets
            val lanesTop = rowTop + targetOrder.size * rowHeight
            timelineLanes.forEachIndexed { index, lane ->
                val y0 = lanesTop + index * rowHeight
                // The shading continues counting from the target rows, so the alternation carries
                // on across the boundary into the lanes.
                drawRect(
                    if ((targetOrder.size + index) % 2 == 0) colors.rowEven else colors.rowOdd,
                    Offset(labelW, y0),
                    Size(plotW, rowHeight),
                )
                // The 12 dp lane icon is centred vertically, and the lane label starts just to its
                // right.
                drawCursor(Offset(4f, y0 + (rowHeight - 12.dp.toPx()) / 2f), colors.laneIcon)
                val label = textMeasurer.measure(lane, textStyles.label)
                drawText(label, topLeft = Offset(8f + 12.dp.toPx(), y0 + (rowHeight - label.size.height) / 2f))
            }
            timelineRows.forEach { row ->
                val span = barSpan(row, axis, labelW, plotW)
                // The block band gets the top and total height of all target rows, not of one
                // lane.
                drawBlockBand(row, span, rowTop, targetOrder.size * rowHeight, colors)
                // Each row is drawn in the lane whose name equals its hostLabel.
                val y0 = lanesTop + timelineLanes.indexOf(row.hostLabel) * rowHeight
                drawVisitBar(row, span, y0 + barInset, rowHeight - barInset * 2f, colors, true)
                drawBarLabel(row, span, y0 + barInset, rowHeight - barInset * 2f, textMeasurer, textStyles.axis, colors)
            }

            // schedule slots
            schedule.slots.forEach { slot ->
                if (!slot.isZeroLengthSlew) {
                    // Zero-length slews are skipped, and so are slots whose target is not in
                    // targetOrder (index -1).
                    val row = targetOrder.indexOf(slot.target)
                    if (row >= 0) {
                        val y0 = rowTop + row * rowHeight
                        val x0 = timeToX(slot.startEpochSec)
                        // Bars are at least 2 px wide, so very short slots stay visible and can
                        // still be hit.
                        val barW = (timeToX(slot.endEpochSec) - x0).coerceAtLeast(2f)
                        val topLeft = Offset(x0, y0 + barInset)
                        val barSize = Size(barW, rowHeight - barInset * 2f)
                        if (slot.isImaging) {
                            // An imaging slot must carry a block, since the !! throws otherwise.
                            val filterName = slot.block!!.filterPlan.filter.name
                            drawRowBackground(filterColors[filterName] ?: paletteColorFor(filterName), topLeft, barSize, colors)
                            // Only imaging bars are recorded, so slew bars never open the menu.
                            filterBounds.add(FilterBounds(x0, y0 + barInset, barW, barSize.height, filterName))
                        } else {
                            drawRect(colors.slew.copy(alpha = 0.85f), topLeft, barSize)
                        }
                        // The filter name is written inside a bar only when the bar is wider than
                        // 32 dp.
                        if (barW > minLabelWidth && slot.isImaging) {
                            val label = textMeasurer.measure(slot.block!!.filterPlan.filter.name, textStyles.bar)
                            drawText(
                                label,
                                topLeft = Offset(
                                    x0 + (barW - label.size.width) / 2f,
                                    y0 + (rowHeight - label.size.height) / 2f,
                                ),
                            )
                        }
                    }
                }
            }
            // The frame outline is drawn last so it sits on top of every bar.
            drawRect(colors.gridLine, size = size, style = Stroke(1f))
        }
        // Copying the value into a local lets the null check below smart-cast it.
        val name = selectedName
        if (onSwitchFilterOff != null && name != null) {
            menuOffset?.let { anchor ->
                Box(modifier = Modifier.offset { IntOffset(anchor.x.toInt(), anchor.y.toInt()) }) {
                    // Dismissing clears only the offset; selectedName stays but is shown again
                    // only after the next matching press.
                    DropdownMenu(expanded = true, onDismissRequest = { menuOffset = null }) {
                        // For a filter that is already switched off, the item is disabled and
                        // shows the summary text instead of the prompt.
                        val isOff = switchedOff.contains(name)
                        DropdownMenuItem(
                            text = {
                                Text(if (isOff) PlanningMessages.offSummary(listOf(name))!! else PlanningMessages.switchOffPrompt(name))
                            },
                            onClick = {
                                menuOffset = null
                                onSwitchFilterOff(name)
                            },
                            enabled = !isOff,
                        )
                    }
                }
            }
        }
    }

    // legend of the filters used by imaging slots
    val uniqueFilters = remember(schedule) {
        // The legend lists the distinct names of filters used by imaging slots, sorted, and is
        // recomputed when the schedule changes.
        schedule.slots.filter { it.isImaging }.mapNotNull { it.block?.filterPlan?.filter?.name }.distinct().sorted()
    }
    Spacer(modifier = Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The colour lookup matches the one used for the bars, so each swatch matches its bars.
        uniqueFilters.forEach { filterName ->
            val swatch = filterColors[filterName] ?: paletteColorFor(filterName)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Canvas(modifier = Modifier.size(12.dp)) {
                    drawRect(swatch)
                    // The swatch gets an outline only when the theme supplies barOutline.
                    colors.barOutline?.let { drawRect(it, style = Stroke(1f)) }
                }
                Text(text = filterName, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * lastOrNull picks the bar added last, which was also drawn last and so sits on top when bars
 * overlap; the ranges are closed, so edges count as hits, and an empty list gives null.
 */
fun findLabelAt(list: List<FilterBounds>, x: Float, y: Float): String? =
    list.lastOrNull { (it.x..(it.x + it.width)).contains(x) && (it.y..(it.y + it.height)).contains(y) }?.filterName

/** A drawn filter bar's hit area, in canvas pixels. */
class FilterBounds(val x: Float, val y: Float, val width: Float, val height: Float, val filterName: String)
