/*
 * Draws and edits a manual plan on a night timeline. Positions on the canvas come from
 * NightTimeAxis fractions of the night multiplied by the canvas width. The chart draws bands,
 * reserved ranges and blocks, then routes input two ways: gestures go to BlockDragHandler, which
 * shares drag states that the draw pass reads, and secondary presses open a filter menu or add a
 * block. applyDrag converts a drag's pixel offset back into epoch seconds and rebuilds the plan.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.compile.CompiledManualPlan
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.plan.ManualBlock
import com.taldarix.nightfront.model.plan.ManualPlan
import com.taldarix.nightfront.scheduler.BinInfo

/**
 * The plan editor's timeline: one 44dp lane a target over the night's dark ranges, the green band
 * where the target can be imaged, reserved windows in grey and the plan's blocks. A tap selects a
 * block, a drag moves it or its ends ([BlockDragHandler]); a right click on a block picks its
 * filters, on an empty spot of a lane adds a block there.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ManualPlanChart(
    plan: ManualPlan,
    compiled: CompiledManualPlan?,
    night: ImagingSession,
    bins: List<BinInfo>,
    reserved: List<LongRange>,
    zoom: Int,
    disabledFilters: Set<String>,
    selectedBlockId: String?,
    onSelectBlock: (String?) -> Unit,
    onPlanChange: (ManualPlan) -> Unit,
    onSetFilters: (ManualBlock, List<String>?) -> Unit,
    onAddBlock: (targetName: String, startSec: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val targets = night.targets
    // With no targets or no dark ranges the chart composes nothing, because the axis is built from
    // the twilight ranges.
    if (targets.isEmpty() || night.twilightRanges.isEmpty()) return
    // The axis is rebuilt only when the night changes, and the bands only when the night or the
    // bins change.
    val axis = remember(night) { NightTimeAxis.fromNights(night.twilightRanges) }
    val bands = remember(night, bins) { targets.map { activeRanges(it, night, bins) } }
    // The width scales with zoom, so zoom 2 gives a 1280dp canvas. Pixel sizes come from the
    // current density, so hit tests and drawing share the same units.
    val widthDp = 640.dp * zoom
    val widthPx = with(LocalDensity.current) { widthDp.toPx() }
    val rowPx = with(LocalDensity.current) { 44.dp.toPx() }
    // These three states are shared with BlockDragHandler and read while drawing, so a drag
    // redraws a block at its offset without changing the plan.
    val dragOffset = remember { mutableStateOf(0f) }
    val dragActive = remember { mutableStateOf(false) }
    val dragTarget = remember { mutableStateOf<Pair<String, DragMode>?>(null) }
    var menuBlock by remember { mutableStateOf<ManualBlock?>(null) }
    // A block whose targetName matches no target is dropped. For example, start and end fractions
    // of 0.25 and 0.5 on a 640px canvas give x = 160 and width = 160.
    val drawn = plan.blocks.mapNotNull { b ->
        val row = targets.indexOfFirst { it.displayName == b.targetName }.takeIf { it >= 0 } ?: return@mapNotNull null
        val x = axis.fractionAt(b.startEpochSec) * widthPx
        DrawnBlock(b, x, axis.fractionAt(b.endEpochSec) * widthPx - x, row * rowPx)
    }
    val band = Color(0x5543A047)
    val block = MaterialTheme.colorScheme.primary
    val selected = MaterialTheme.colorScheme.tertiary
    val warned = MaterialTheme.colorScheme.error
    Row(modifier) {
        Column(Modifier.width(140.dp)) {
            targets.forEach {
                Text(it.displayName, Modifier.height(44.dp), style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Box(Modifier.horizontalScroll(rememberScrollState())) {
            Canvas(
                Modifier.width(widthDp).height(44.dp * targets.size)
                    .pointerInput(plan, drawn, axis, widthPx) {
                        BlockDragHandler(onSelectBlock, drawn, dragOffset, dragActive, dragTarget, plan, onPlanChange, axis, widthPx, night).run { invoke() }
                    }
                    .onPointerEvent(PointerEventType.Press) { e ->
                        if (!e.buttons.isSecondaryPressed) return@onPointerEvent
                        // Only the first pointer change is used for the hit test.
                        val pos = e.changes.first().position
                        val hit = BlockDragHandler.findBlock(drawn, rowPx, pos)
                        // A hit selects the block and opens its menu. A miss adds a block for the
                        // lane under the pointer: at density 1, y = 100px with 44px rows is lane
                        // 2. Below the last lane, getOrNull returns null and nothing is added.
                        if (hit != null) {
                            onSelectBlock(hit.block.id)
                            menuBlock = hit.block
                        } else {
                            targets.getOrNull((pos.y / rowPx).toInt())?.let { onAddBlock(it.displayName, axis.timeAtFraction(pos.x / widthPx)) }
                        }
                    },
            ) {
                targets.indices.forEach { i ->
                    bands[i].forEach { r ->
                        val x = axis.fractionAt(r.first) * widthPx
                        // Bands are inset 2px at the top and bottom. Reserved ranges are drawn
                        // after the bands at full lane height, so the grey covers the green where
                        // they overlap.
                        drawRect(band, Offset(x, i * rowPx + 2f), Size(axis.fractionAt(r.last) * widthPx - x, rowPx - 4f))
                    }
                    reserved.forEach { r ->
                        val x = axis.fractionAt(r.first) * widthPx
                        drawRect(Color.Gray.copy(alpha = 0.4f), Offset(x, i * rowPx), Size(axis.fractionAt(r.last) * widthPx - x, rowPx))
                    }
                }
                // Blocks are drawn after every lane, so they sit on top. Only the block being
                // dragged is shifted by the live offset.
                drawn.forEach { d ->
                    val dx = if (dragTarget.value?.first == d.block.id) dragOffset.value else 0f
                    // Selection wins over warnings. The warning colour needs compiled diagnostics
                    // for that block with at least one warning.
                    val color = when {
                        d.block.id == selectedBlockId -> selected
                        compiled?.diagnostics?.get(d.block.id)?.warnings?.isNotEmpty() == true -> warned
                        else -> block
                    }
                    // The width is held to at least 2px so very short blocks stay visible, and
                    // blocks are inset 8px at the top and bottom of the lane.
                    drawRect(color, Offset(d.x + dx, d.rowY + 8f), Size(d.width.coerceAtLeast(2f), rowPx - 16f))
                }
            }
            val target = menuBlock?.let { m -> targets.firstOrNull { it.displayName == m.targetName } }
            // The menu stays closed if the block's target no longer exists in the night;
            // dismissing the menu clears menuBlock.
            DropdownMenu(expanded = menuBlock != null && target != null, onDismissRequest = { menuBlock = null }) {
                // menuBlock is read once so every item acts on the same block.
                val m = menuBlock ?: return@DropdownMenu
                // Passing null for the filters means the block may use any of the target's
                // filters.
                DropdownMenuItem(text = { Text("Any of this target's filters") }, onClick = { onSetFilters(m, null); menuBlock = null })
                // Filters listed in disabledFilters get no "Only" entry.
                target?.filters?.map { it.filter.name }?.filter { it !in disabledFilters }?.forEach { name ->
                    DropdownMenuItem(text = { Text("Only $name") }, onClick = { onSetFilters(m, listOf(name)); menuBlock = null })
                }
            }
        }
    }
}

/** The plan after dropping a drag of [dragOffsetPx] on [block], snapped to the other blocks' edges. */
internal fun applyDrag(
    plan: ManualPlan,
    block: ManualBlock,
    mode: DragMode,
    dragOffsetPx: Float,
    axis: NightTimeAxis,
    pixelScale: Float,
    session: ImagingSession,
): ManualPlan {
    // The other blocks' edges are the snap candidates, so a block never snaps to its own edges.
    val edges = edgesExcluding(plan, block.id)
    // The offset becomes a shift of the axis fraction: with a pixelScale of 640, an offset of 64
    // moves the time by a tenth of the axis. The result is then snapped by nearestWithin.
    fun shifted(t: Long) = nearestWithin(axis.timeAtFraction(axis.fractionAt(t) + dragOffsetPx / pixelScale), edges)
    // The minimum length is the target's minimumImagingTimeMinutes in seconds, so 30 gives 1800.
    // It is 0 when no target matches.
    val minSec = (session.targets.firstOrNull { it.displayName == block.targetName }?.minimumImagingTimeMinutes ?: 0) * 60L
    // Move passes only a new start to replaceBlockAt; each resize snaps one end and hands
    // trimBlock the minimum length.
    return when (mode) {
        DragMode.Move -> replaceBlockAt(plan, block.id, shifted(block.startEpochSec))
        DragMode.ResizeStart -> trimBlock(plan, block.id, minSec, startEpochSec = shifted(block.startEpochSec))
        DragMode.ResizeEnd -> trimBlock(plan, block.id, minSec, endEpochSec = shifted(block.endEpochSec))
    }
}
