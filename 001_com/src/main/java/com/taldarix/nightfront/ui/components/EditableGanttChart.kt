/*
 * Draws the manual plan as an editable, horizontally scrollable timeline: a sidebar of target
 * names beside a canvas with night columns, an overview strip of all blocks, and one lane per
 * target. Each draw rebuilds a shared list of block rectangles, and the pointer handlers hit-test
 * against that list. A secondary press opens either a filter menu for the block under the pointer
 * or an "add block" item for an empty spot in a lane. A primary drag on a block is summed as a
 * pixel offset and previewed live; when the drag ends, applyDrag turns the offset into new times
 * through the TimeScale, snaps them and hands the new plan to onPlanChange. The composable never
 * stores the plan itself: edits, filter choices and additions all leave through callbacks.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.CatalogEntry
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.LocationZoneResolver
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.scheduling.NightBin
import com.taldarix.nightfront.scheduling.compiler.CompiledPlanResult
import com.taldarix.nightfront.ui.theme.LocalChartColors
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * The editable manual plan as a Gantt chart: one lane per target across the session's nights.
 *  - drag a block to move it, drag its ends to resize it,
 *  - right-click a block to pick its filters, or right-click an empty spot of a lane to add a
 *    block there.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun EditableGanttChart(
    plan: ManualPlan,
    compiled: CompiledPlanResult?,
    session: ImagingSession,
    bins: List<NightBin>,
    filterDefinitions: List<CatalogEntry>,
    zoom: Int,
    selectedBlockId: String?,
    onSelectBlock: (String) -> Unit,
    onPlanChange: (ManualPlan) -> Unit,
    onSetFilters: (block: ManualBlock, filterIds: List<String>?) -> Unit,
    /** "Add block" for the right-clicked lane, at the right-clicked time (epoch seconds). */
    onAddBlock: (targetName: String, startSec: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val targets = session.targets
    val forecastSlots = session.forecastSlots
    // The scale is rebuilt only when the forecast slots change. Every x position on the canvas is
    // a TimeScale position multiplied by the canvas width, so this one object decides where
    // nights, ticks, blocks and slots land.
    val scale: TimeScale = remember(forecastSlots) { TimeScale.from(session.forecastSlots) }
    // With no lanes or no nights there is nothing to lay out, so the function returns before any
    // layout is composed.
    if (targets.isEmpty() || scale.nights.isEmpty()) return

    // Definitions whose colorHex does not parse are left out of this map. Their slots fall back to
    // fallbackFilterColor when they are drawn.
    val filterColors: Map<String, Color> = remember(filterDefinitions) {
        filterDefinitions.mapNotNull { def -> parseHexColor(def.colorHex)?.let { def.name to it } }.toMap()
    }
    // Visibility windows per target, keyed by the target's name.
    val availability = remember(session, bins) {
        // If two targets share a display name, associate keeps the later target's windows, while
        // blocks are placed in the first lane with that name.
        targets.associate { target -> target.displayName to visibilityWindows(target, session, bins) }
    }
    val measurer = rememberTextMeasurer()
    val colors = LocalChartColors.current
    val labelStyles = rememberLabelStyles(colors)
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Both formatters below use the site's zone. Dates and hour labels are therefore local to the
    // observing site, not to the machine running the UI.
    val zone = LocationZoneResolver.zoneFor(session.site)
    val dayFormatter: DateTimeFormatter = remember(zone) { DateTimeFormatter.ofPattern("M/d").withZone(zone) }
    val hourFormatter: DateTimeFormatter = remember(zone) { DateTimeFormatter.ofPattern("HH").withZone(zone) }

    // Block rectangles from the last draw, used for hit testing.
    val hits = remember { mutableListOf<BlockHit>() }
    // Holds the dragged block's id and its drag mode while a drag is in progress, and null
    // otherwise. The draw pass reads it to preview only that block.
    var dragTarget by remember { mutableStateOf<Pair<String, DragMode>?>(null) }
    // Horizontal pixels summed since the drag started. It is reset to 0 at start, end and cancel
    // so that one drag's offset never leaks into the next.
    var dragOffsetPx by remember { mutableStateOf(0f) }
    // Set on every press from the button state, so a later primary press sets it back to false.
    // The drag handler checks it so that a right-button drag does not move a block.
    var secondaryPressed by remember { mutableStateOf(false) }

    // Where the context menu is anchored (null when no menu is open).
    var menuAnchor by remember { mutableStateOf<Offset?>(null) }
    // Lane of an empty right-clicked spot; null when the menu is for the selected block.
    var menuTargetId by remember { mutableStateOf<String?>(null) }
    // Epoch seconds passed to onAddBlock. It is only updated for empty-spot clicks, so a block
    // click keeps the value from the previous one.
    var menuTimeSec by remember { mutableStateOf(0L) }

    // BoxWithConstraints supplies maxWidth, which the canvas width is derived from.
    BoxWithConstraints(modifier = modifier) {
        val sidebarWidth = 180.dp
        // The visible width beside the sidebar, but never less than 240dp. For example, a maxWidth
        // of 1000dp gives 820dp, and zoom 3 then makes the canvas 2460dp wide.
        val dayWidth = (maxWidth - sidebarWidth).coerceAtLeast(240.dp)
        val canvasWidth = dayWidth * zoom
        // 64dp for the header (a 46dp axis plus an 18dp overview strip) plus 44dp per lane. Three
        // targets give 196dp.
        val canvasHeight = (64f + targets.size * 44f).dp
        val rowPx = with(density) { 44.dp.toPx() }
        // The pixel form of the same 64dp header height. The press handler uses it to ignore
        // clicks on the axis and overview and to turn y into a lane index.
        val lanesTopPx = with(density) { 64.dp.toPx() }
        val canvasWidthPx = with(density) { canvasWidth.toPx() }

        Column {
            Row {
                Column(Modifier.width(sidebarWidth)) {
                    // Matches the canvas header height so that each sidebar label lines up with
                    // its lane.
                    Spacer(Modifier.height(64.dp))
                    targets.forEach { target ->
                        Box(
                            modifier = Modifier.height(44.dp).fillMaxWidth().padding(horizontal = 4.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(targetLabel(target), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
                // Only the canvas scrolls, so the sidebar labels stay in view at any zoom.
                Box(Modifier.horizontalScroll(scroll)) {
                    Canvas(
                        modifier = Modifier
                            .width(canvasWidth)
                            .height(canvasHeight)
                            // Right-click: menu for the block under the pointer, or "add block" for the lane.
                            .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { event ->
                                secondaryPressed = event.buttons.isSecondaryPressed
                                // Primary presses go on to the drag detector; only secondary
                                // presses are handled here. The Initial pass lets this run before
                                // the drag detector sees the event.
                                if (!secondaryPressed) return@onPointerEvent
                                val change = event.changes.firstOrNull() ?: return@onPointerEvent
                                val pos = change.position
                                // Clicks in the header band are ignored, so neither a menu nor an
                                // add action can come from the axis or the overview strip.
                                if (pos.y < lanesTopPx) return@onPointerEvent
                                // The hit box spans the block's current left and width and the
                                // whole lane height from its top. It is therefore taller than the
                                // drawn bar, which is inset by 6dp.
                                val hit = hits.firstOrNull {
                                    pos.x in it.x..(it.x + it.width) && pos.y in it.y..(it.y + rowPx)
                                }
                                // Setting the anchor alone opens the menu. Whether it shows
                                // filters or "add block" depends on menuTargetId set just below.
                                menuAnchor = pos
                                if (hit != null) {
                                    // The block is selected before the menu opens, because the
                                    // menu looks up the block through selectedBlockId.
                                    onSelectBlock(hit.block.id)
                                    menuTargetId = null
                                } else {
                                    // The lane index comes from whole 44dp rows below the header.
                                    // With a 64dp header, a click at y = 150dp gives (150 - 64) /
                                    // 44 = 1.95, which truncates to lane 1.
                                    menuTargetId = targets.getOrNull(((pos.y - lanesTopPx) / rowPx).toInt())?.displayName
                                    // The click x is divided by the canvas width before it is
                                    // passed to the scale, which is how the scale expects
                                    // positions.
                                    menuTimeSec = scale.xToTime(pos.x / canvasWidthPx)
                                }
                            }
                            .pointerInput(plan, zoom, targets, canvasWidth) {
                                detectDragGestures(
                                    onDragStart = dragStart@{ start ->
                                        if (secondaryPressed) return@dragStart
                                        // Uses the same 44dp lane height as the press handler, so
                                        // both handlers agree on which block is under the pointer.
                                        val laneHeight = 44.dp.toPx()
                                        val hit = hits.firstOrNull {
                                            start.x in it.x..(it.x + it.width) && start.y in it.y..(it.y + laneHeight)
                                        } ?: return@dragStart
                                        // The grab zone at each end is 7dp, but never more than a
                                        // third of the block. On a 15px-wide block it is 5px, so
                                        // the left 5px resize the start, the right 5px resize the
                                        // end and the middle 5px move the block.
                                        val edge = 7.dp.toPx().coerceAtMost(hit.width / 3f)
                                        val mode = when {
                                            start.x <= hit.x + edge -> DragMode.ResizeStart
                                            start.x >= hit.x + hit.width - edge -> DragMode.ResizeEnd
                                            else -> DragMode.Move
                                        }
                                        onSelectBlock(hit.block.id)
                                        dragOffsetPx = 0f
                                        // From here on, the draw pass previews this block with the
                                        // mode chosen above.
                                        dragTarget = hit.block.id to mode
                                    },
                                    onDrag = { change, amount ->
                                        if (dragTarget != null) {
                                            // Only horizontal movement is kept, so a block cannot
                                            // be dragged into another lane. The change is consumed
                                            // only while a block drag is active.
                                            change.consume()
                                            dragOffsetPx += amount.x
                                        }
                                    },
                                    onDragEnd = {
                                        val current = dragTarget
                                        if (current != null) {
                                            // The block is looked up again by id in the current
                                            // plan. A block that has vanished since the drag
                                            // started is dropped silently and the plan is left as
                                            // it was.
                                            val block = plan.blocks.firstOrNull { it.id == current.first }
                                            if (block != null) {
                                                // The plan is not edited here. The result of
                                                // applyDrag goes to the caller, which is expected to
                                                // pass the new plan back in.
                                                onPlanChange(
                                                    applyDrag(plan, block, current.second, dragOffsetPx, scale, canvasWidthPx, session)
                                                )
                                            }
                                        }
                                        dragTarget = null
                                        dragOffsetPx = 0f
                                    },
                                    onDragCancel = {
                                        dragTarget = null
                                        dragOffsetPx = 0f
                                    },
                                )
                            },
                    ) {
                        // The hit list is rebuilt on every draw from the positions actually drawn,
                        // including any drag preview, so pointer handlers always test the latest
                        // layout.
                        hits.clear()
                        val rowHeight = 44.dp.toPx()
                        // axisY plus overviewHeight gives 64dp, the same value as lanesTopPx and
                        // the header height used outside the canvas.
                        val axisY = 46.dp.toPx()
                        val overviewHeight = 18.dp.toPx()
                        val slotInset = 6.dp.toPx()
                        val availabilityHeight = 4.dp.toPx()
                        val widthPx = size.width
                        val lanesTop = axisY + overviewHeight

                        drawRect(colors.background, size = size)
                        drawLine(colors.axis, Offset(0f, axisY), Offset(widthPx, axisY), strokeWidth = 1f)

                        // Night columns with their date and two-hourly ticks.
                        scale.nights.forEachIndexed { i, night ->
                            val nightX = scale.nightOffsets[i] / scale.totalWidth * widthPx
                            val nightW = scale.nightWidths[i] / scale.totalWidth * widthPx
                            if (i > 0) {
                                // The first night has no divider, since the canvas edge already
                                // bounds it.
                                drawLine(colors.nightDivider, Offset(nightX, 0f), Offset(nightX, size.height), strokeWidth = 1.5f)
                            }
                            val dayText = Instant.ofEpochSecond(night.first).atZone(zone).toLocalDate().format(dayFormatter)
                            val dayLayout = measurer.measure(dayText, labelStyles.dayLabel)
                            drawText(
                                dayLayout,
                                topLeft = Offset((nightX + nightW / 2f - dayLayout.size.width / 2f).coerceAtLeast(nightX + 2f), 2f),
                            )
                            // Starts at the first multiple of 7200 epoch seconds strictly after
                            // the night begins. For night.first = 10000 this gives (1 + 1) × 7200
                            // = 14400; a night starting exactly on 14400 gets its first tick at
                            // 21600.
                            var t = (night.first / 7200L + 1L) * 7200L
                            while (t <= night.last) {
                                val x = timeToX(scale, widthPx, t)
                                drawLine(colors.hourLine, Offset(x, axisY), Offset(x, size.height), strokeWidth = 0.5f)
                                // The tick is placed by epoch seconds but labelled by the hour in
                                // the site zone.
                                val hourText = hourFormatter.format(Instant.ofEpochSecond(t))
                                val hourLayout = measurer.measure(hourText, labelStyles.hourLabel)
                                drawText(
                                    hourLayout,
                                    topLeft = Offset(x - hourLayout.size.width / 2f, axisY - hourLayout.size.height - 2f),
                                )
                                t += 7200L
                            }
                        }

                        // Overview strip of all blocks under the axis.
                        plan.blocks.forEach { block ->
                            val x0 = timeToX(scale, widthPx, block.startSec)
                            // A minimum width of 2px keeps very short blocks visible in the
                            // overview strip.
                            val w = (timeToX(scale, widthPx, block.endSec) - x0).coerceAtLeast(2f)
                            val c = if (block.id == selectedBlockId) colors.overviewSelected else colors.overview
                            drawRect(c, topLeft = Offset(x0, axisY + 3f), size = Size(w, overviewHeight - 6f))
                        }

                        // Lanes: background, visibility and availability windows.
                        targets.forEachIndexed { i, target ->
                            val y = lanesTop + i * rowHeight
                            // Lanes alternate between two background colours by index.
                            val laneColor = if (i % 2 == 0) colors.laneEven else colors.laneOdd
                            drawRect(laneColor, topLeft = Offset(0f, y), size = Size(widthPx, rowHeight))
                            scale.nights.forEach { night ->
                                drawTargetVisibility(target, session, night, { sec -> timeToX(scale, widthPx, sec) }, y, rowHeight, colors)
                            }
                            val windows = availability[target.displayName] ?: emptyList()
                            windows.forEach { window ->
                                val x0 = timeToX(scale, widthPx, window.first)
                                // Availability windows are drawn as a 4dp strip 1px above the
                                // lane's bottom edge and are at least 1px wide.
                                val w = (timeToX(scale, widthPx, window.last) - x0).coerceAtLeast(1f)
                                drawRect(
                                    colors.availability,
                                    topLeft = Offset(x0, y + rowHeight - availabilityHeight - 1f),
                                    size = Size(w, availabilityHeight),
                                )
                            }
                        }

                        // slotRange values are indices into this list. getOrNull below skips any
                        // index outside it.
                        val slots = compiled?.schedule?.slots ?: emptyList()
                        val handlePx = 7.dp.toPx()
                        plan.blocks.forEach { block ->
                            val row = targets.indexOfFirst { it.displayName == block.targetName }
                            if (row >= 0) {
                                val y = lanesTop + row * rowHeight
                                // The drag mode applies only to the block being dragged; every
                                // other block gets null and is drawn at its stored times.
                                val mode = dragTarget?.takeIf { it.first == block.id }?.second
                                val x0 = timeToX(scale, widthPx, block.startSec)
                                val x1 = timeToX(scale, widthPx, block.endSec)
                                val left = when (mode) {
                                    DragMode.Move -> x0 + dragOffsetPx
                                    // A resize preview never lets the block shrink below 4px; the
                                    // start stops 4px short of the fixed end.
                                    DragMode.ResizeStart -> (x0 + dragOffsetPx).coerceAtMost(x1 - 4f)
                                    else -> x0
                                }
                                val right = when (mode) {
                                    DragMode.Move -> x1 + dragOffsetPx
                                    DragMode.ResizeEnd -> (x1 + dragOffsetPx).coerceAtLeast(x0 + 4f)
                                    else -> x1
                                }
                                // The width is at least 3px. This width, not the stored times, is
                                // what gets hit-tested, so a block being dragged is grabbed where
                                // it appears on screen.
                                val w = (right - left).coerceAtLeast(3f)
                                hits.add(BlockHit(block, left, w, y))
                                // Scheduled slots move with the block only while it is being
                                // moved. During a resize they stay where they were compiled.
                                val shift = if (mode == DragMode.Move) dragOffsetPx else 0f

                                // Scheduled slots of the block, coloured by filter.
                                compiled?.blockResults?.get(block.id)?.slotRange?.forEach { index ->
                                    val slot = slots.getOrNull(index) ?: return@forEach
                                    // Gap slots are not drawn. Imaging slots use their filter's
                                    // colour and all other slots use the idle colour.
                                    if (!slot.isGap) {
                                        val sx = timeToX(scale, widthPx, slot.startSec) + shift
                                        val sw = (timeToX(scale, widthPx, slot.endSec) - timeToX(scale, widthPx, slot.startSec))
                                            .coerceAtLeast(1f)
                                        val slotTopLeft = Offset(sx, y + slotInset)
                                        val slotSize = Size(sw, rowHeight - slotInset * 2f)
                                        if (slot.isImaging) {
                                            // The non-null assertion assumes that every imaging
                                            // slot has a candidate.
                                            val filter = slot.candidate!!.filter.name
                                            drawFilterSlot(filterColors[filter] ?: fallbackFilterColor(filter), slotTopLeft, slotSize, colors)
                                        } else {
                                            drawRect(colors.idleSlot.copy(alpha = 0.85f), topLeft = slotTopLeft, size = slotSize)
                                        }
                                    }
                                }

                                val selected = block.id == selectedBlockId
                                val hasWarnings = compiled?.blockResults?.get(block.id)?.warnings?.isNotEmpty() == true
                                // The outline colour is chosen by priority: selected first, then
                                // blocks with compile warnings, then the plain outline.
                                val outline = if (selected) colors.selectedOutline else if (hasWarnings) colors.warningOutline else colors.blockOutline
                                val barTop = y + slotInset - 2f
                                // The bar extends 2px above and below the slot area, so the
                                // outline frames the slots instead of covering them.
                                val barHeight = rowHeight - slotInset * 2f + 4f
                                drawRect(
                                    outline,
                                    topLeft = Offset(left, barTop),
                                    size = Size(w, barHeight),
                                    style = Stroke(width = if (selected) 2f else 1f),
                                )
                                // Resize handles at both ends.
                                val handleW = handlePx.coerceAtMost(w / 3f)
                                listOf(left, left + w - handleW).forEach { hx ->
                                    drawRect(
                                        outline.copy(alpha = if (selected) 0.95f else 0.65f),
                                        topLeft = Offset(hx, barTop),
                                        size = Size(handleW, barHeight),
                                    )
                                    drawLine(
                                        colors.background,
                                        Offset(hx + handleW / 2f, barTop + 3f),
                                        Offset(hx + handleW / 2f, barTop + barHeight - 3f),
                                        strokeWidth = 1f,
                                    )
                                }
                                // Only an empty list triggers the hint. A null list means
                                // automatic filters and shows no hint.
                                if (block.filters?.isEmpty() == true) {
                                    val hint = measurer.measure("assign a filter", labelStyles.hint.copy(color = colors.hintText))
                                    // The hint is drawn only if it fits with 6px to spare, so it
                                    // never spills out of a narrow block.
                                    if (w > hint.size.width + 6f) {
                                        drawText(
                                            hint,
                                            topLeft = Offset(left + (w - hint.size.width) / 2f, y + (rowHeight - hint.size.height) / 2f),
                                        )
                                    }
                                }
                            }
                        }
                        // The frame is drawn last so that it sits on top of the lanes and blocks.
                        drawRect(colors.axis, size = size, style = Stroke(1f))
                    }

                    // The box is offset by the press position in canvas pixels. Because it sits
                    // inside the scrolled box, the menu stays anchored to the clicked spot while
                    // scrolling.
                    menuAnchor?.let { anchor ->
                        Box(Modifier.offset { IntOffset(anchor.x.toInt(), anchor.y.toInt()) }) {
                            // Dismissing clears the anchor, which removes the whole menu.
                            DropdownMenu(expanded = true, onDismissRequest = { menuAnchor = null }) {
                                val targetId = menuTargetId
                                if (targetId == null) {
                                    // The block is found through the selection that the press
                                    // handler has just set. If nothing matches, the menu opens
                                    // empty.
                                    val block = plan.blocks.firstOrNull { it.id == selectedBlockId }
                                    if (block != null) {
                                        BlockFilterMenuItems(block, filterOptionsFor(block, session, bins, compiled), onSetFilters)
                                    }
                                } else {
                                    DropdownMenuItem(
                                        text = { Text("Add block here") },
                                        onClick = {
                                            onAddBlock(targetId, menuTimeSec)
                                            menuAnchor = null
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The scrollbar appears only for zoom above 1, when the canvas is several times the
            // visible width.
            if (zoom > 1) {
                Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    Spacer(Modifier.width(sidebarWidth))
                    HorizontalScrollbar(
                        adapter = rememberScrollbarAdapter(scroll),
                        modifier = Modifier.weight(1f).height(10.dp),
                        style = LocalScrollbarStyle.current,
                    )
                }
            }
        }
    }
}

/**
 * Lists the block's filter options as check items plus an "Automatic" item. Each click reports the
 * new filter list through onSetFilters and leaves the block itself unchanged.
 */
@Composable
private fun BlockFilterMenuItems(
    block: ManualBlock,
    options: List<FilterOption>,
    onSetFilters: (ManualBlock, List<String>?) -> Unit,
) {
    // No filter list means the scheduler chooses.
    val automatic = block.filters == null
    // While automatic, chosen is empty and no option is ticked. Picking an option then switches
    // the block to manual with only that filter.
    val chosen = block.filters ?: emptyList()
    Text(
        "Filters for ${block.targetName}",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
    // Sending null hands filter choice back to the scheduler.
    DropdownMenuItem(
        text = { Text("Automatic") },
        onClick = { onSetFilters(block, null) },
        leadingIcon = { MenuTick(automatic) },
    )
    HorizontalDivider()
    // Each option toggles its own name in the list. Unticking the last filter sends an empty list
    // rather than null, which leaves the block manual with no filters and brings up the "assign a
    // filter" hint.
    options.forEach { option ->
        val checked = !automatic && option.name in chosen
        DropdownMenuItem(
            text = {
                Text(
                    option.name + (option.note?.let { "  \u2014 $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            onClick = {
                val next = chosen.toMutableList()
                if (checked) next.remove(option.name) else next.add(option.name)
                onSetFilters(block, next.toList())
            },
            leadingIcon = { MenuTick(checked) },
            enabled = option.enabled,
        )
    }
    Text(
        "Several filters are sequenced by the same scored contest the GA uses \u2014 not a rotation.",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Draws a tick or a blank of the same 12dp width, so item labels line up whether or not they are
 * ticked.
 */
@Composable
private fun MenuTick(on: Boolean) {
    Text(if (on) "\u2713" else " ", modifier = Modifier.width(12.dp))
}

/** The plan after dropping a drag of [dragOffsetPx] on [block], snapped to the other blocks. */
private fun applyDrag(
    plan: ManualPlan,
    block: ManualBlock,
    dragMode: DragMode,
    dragOffsetPx: Float,
    scale: TimeScale,
    slotPx: Float,
    session: ImagingSession,
): ManualPlan {
    // The block's own edges are left out of the snap points, so it cannot snap to itself.
    val snapPoints = plan.snapPointsExcluding(block.id)
    val target = session.targets.firstOrNull { it.displayName == block.targetName }
    // The minimum length comes from the target's minBlockMinutes, for example 30 minutes giving
    // 1800 seconds. If the target is not found the minimum is 0.
    val minDurationSec = if (target != null) target.minBlockMinutes * 60L else 0L
    // A move keeps the block's length and shifts its start. Each resize changes only one end and
    // passes the minimum duration to resizeBlock.
    return when (dragMode) {
        DragMode.Move -> plan.moveBlock(
            block.id,
            snapToNearest(shiftTime(scale, slotPx, dragOffsetPx, block.startSec), snapPoints),
        )
        DragMode.ResizeStart -> plan.resizeBlock(
            block.id,
            minDurationSec,
            newStart = snapToNearest(shiftTime(scale, slotPx, dragOffsetPx, block.startSec), snapPoints),
        )
        DragMode.ResizeEnd -> plan.resizeBlock(
            block.id,
            minDurationSec,
            newEnd = snapToNearest(shiftTime(scale, slotPx, dragOffsetPx, block.endSec), snapPoints),
        )
    }
}

/**
 * Turns the scale's position for a time into pixels by multiplying by the given width. Here that
 * width is always the canvas width.
 */
private fun timeToX(scale: TimeScale, slotPx: Float, sec: Long): Float = scale.timeToX(sec) * slotPx

/**
 * Moves a time by a pixel drag: the time's position gets dx divided by the width added to it and
 * is converted back to a time. On a 2000px canvas, a 100px drag adds 0.05 to the position.
 */
private fun shiftTime(scale: TimeScale, slotPx: Float, dx: Float, orig: Long): Long =
    scale.xToTime(scale.timeToX(orig) + dx / slotPx)
