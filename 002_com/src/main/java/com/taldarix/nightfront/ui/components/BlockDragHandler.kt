/*
 * Turns pointer gestures on the plan timeline into label reports and plan edits by running a tap
 * detector and a drag detector side by side on the same input. A drag goes through three steps.
 * The start picks a block and a drag mode into dragTarget. Each move adds horizontal pixels to
 * dragOffset. The end passes the total to applyDrag and then to onPlanChange. The callers own
 * those MutableState objects, so they can read the live drag while it is in progress.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.plan.ManualPlan
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// ── Drag interaction handler ──────────────────────────────────────────────────

/**
 * Pointer-input handler for [PlanTimelineChart]: a tap reports the block under the pointer,
 * a drag moves or resizes a block and hands the changed plan to [onPlanChange].
 */
internal class BlockDragHandler(
    private val onLabel: (String?) -> Unit,
    private val blocks: List<DrawnBlock>,
    private val dragOffset: MutableState<Float>,
    private val dragActive: MutableState<Boolean>,
    private val dragTarget: MutableState<Pair<String, DragMode>?>,
    private val plan: ManualPlan,
    private val onPlanChange: (ManualPlan) -> Unit,
    private val axis: NightTimeAxis,
    private val pixelScale: Float,
    private val session: ImagingSession,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val rowHeightPx = 44.dp.toPx()
        64.dp.toPx()
        // The resize grip width is also used as the hit-test margin, so a press up to 7 dp outside
        // a block's edge still grabs that block.
        val resizeHandlePx = 7f.dp.toPx()

        // Both detectors keep running here until the pointer input is cancelled.
        coroutineScope {
            launch {
                detectTapGestures(
                    onTap = {
                        onLabel(findBlock(blocks, rowHeightPx, it)?.block?.id)
                    }
                )
            }
            launch {
                detectDragGestures(
                    onDragStart = { event ->
                        dragOffset.value = 0f
                        if (dragActive.value) return@detectDragGestures
                        val hit = findBlock(blocks, rowHeightPx, event, resizeHandlePx)
                        if (hit != null) {
                            // A drag also reports the block's label, just as a tap does.
                            onLabel(hit.block.id)
                            val xPx = event.x
                            val mode = when {
                                // The checks run in order. For a block at x=100 with width 50 and
                                // a 7 px grip, x 93–107 resizes the start, x 143–157 resizes the
                                // end, and anything in between moves the block. On a block
                                // narrower than two grips, the start edge wins.
                                xPx <= hit.x + resizeHandlePx -> DragMode.ResizeStart
                                xPx >= hit.x + hit.width - resizeHandlePx -> DragMode.ResizeEnd
                                else -> DragMode.Move
                            }
                            // Only the id is stored, because the drag end looks the block up again
                            // in the current plan.
                            dragTarget.value = hit.block.id to mode
                        } else {
                            // Clearing the target makes onDrag ignore drags that begin over empty
                            // space.
                            dragTarget.value = null
                        }
                    },
                    onDragEnd = {
                        val t = dragTarget.value ?: return@detectDragGestures
                        val block = plan.blocks.firstOrNull { it.id == t.first }
                        if (block != null && dragOffset.value != 0f) {
                            // No plan change is sent if the block is no longer in the plan or if
                            // the net movement is zero.
                            onPlanChange(
                                applyDrag(
                                    plan, block, t.second, dragOffset.value,
                                    axis, pixelScale, session,
                                )
                            )
                        }
                        dragTarget.value = null
                        dragOffset.value = 0f
                    },
                    onDragCancel = {
                        dragTarget.value = null
                        dragOffset.value = 0f
                    },
                    onDrag = { change, dragAmount ->
                        if (dragTarget.value != null) {
                            change.consume()
                            // Only horizontal movement counts. The sum can return to zero if the
                            // pointer comes back to where it started.
                            dragOffset.value += dragAmount.x
                        }
                    },
                )
            }
        }
    }

    companion object {
        /** Finds the [DrawnBlock] hit at [pos], or null. */
        internal fun findBlock(
            blocks: List<DrawnBlock>,
            rowHeightPx: Float,
            pos: Offset,
            horizontalMargin: Float = 0f,
        ): DrawnBlock? {
            val posX = pos.x
            val posY = pos.y
            // For overlapping blocks, the first one in list order wins. Both the row bounds and
            // the margin-widened edges are inclusive.
            return blocks.firstOrNull { b ->
                posX >= b.x - horizontalMargin &&
                    posX <= b.x + b.width + horizontalMargin &&
                    posY >= b.rowY &&
                    posY <= b.rowY + rowHeightPx
            }
        }
    }
}
