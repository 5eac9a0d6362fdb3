/*
 * Turns drag gestures on the sky view into panning the frame, moving a placement target, or
 * dragging the selected frame. At drag start, updateDragTarget picks a mode from which of the
 * placement editor, the selection and the projection are present. Each move is then handled by
 * applyDragMove according to that mode, and ending or cancelling the gesture resets it to panning.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import com.taldarix.nightfront.astro.ScreenPoint
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class DragGestureHandler(
    private val inputScope: PointerInputScope,
    private val framing: FramingState,
    private val down: Ref.ObjectRef<Offset?>,
    private val placementState: State<PlacementEditor?>,
    private val selectionState: State<Frame?>,
    private val dragFlag: Ref.BooleanRef,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        // The mode and the drag state live in refs captured by the local functions, so every
        // callback of one gesture sees the same values.
        val action = Ref.ObjectRef<FrameAction>()
        action.element = FrameAction.PanAction
        val drag = Ref.ObjectRef<DragAction?>()
        // Runs on end and on cancel, so the next gesture never inherits the previous target.
        fun reset() {
            action.element = FrameAction.PanAction
            drag.element = null
        }

        fun updateDragTarget(change: Offset) {
            val placement = placementState.value
            val selection = selectionState.value
            val projection = framing.projection
            // Prefers the recorded down position over the current change.
            val packed = down.element ?: change
            // With a placement editor and a projection, hitTest at the start point decides what is
            // grabbed; otherwise the gesture pans.
            action.element = when {
                placement != null &&
                    projection != null -> hitTest(
                    placement,
                    projection,
                    packed.x.toDouble(),
                    packed.y.toDouble(),
                )
                else -> FrameAction.PanAction
            }
            // Dragging the selected frame applies only when no placement editor is open, so it
            // never competes with a hit-tested placement action.
            drag.element = when {
                placement == null &&
                    selection != null &&
                    projection != null -> DragAction.createDrag(
                    selection,
                    projection,
                    packed.x.toDouble(),
                    packed.y.toDouble(),
                )
                else -> null
            }
        }

        fun applyDragMove(dragEvent: PointerInputChange, change: Offset) {
            // Consuming the change keeps other pointer handlers from also acting on this move.
            dragEvent.consume()
            val placement = placementState.value
            val projection = framing.projection
            val o = ScreenPoint(dragEvent.position.x.toDouble(), dragEvent.position.y.toDouble())
            val dragAction = drag.element
            val selection = selectionState.value
            // Order matters here: an active frame drag wins over the mode in action, so panning
            // happens only when drag is null.
            when {
                dragAction != null &&
                    selection != null &&
                    projection != null -> dragAction.applyDrag(selection, projection, o, !dragFlag.element)
                action.element == FrameAction.PanAction -> {
                    // The change is the per-move delta, so panning builds up step by step.
                    framing.shiftBy(change.x.toDouble(), change.y.toDouble())
                }
                action.element is FrameAction.SingleAction -> {
                    val single = action.element as FrameAction.SingleAction
                    if (placement != null && projection != null) {
                        // The move is relative to the last point: with target (100,50) and the
                        // pointer at (104,47), it shifts by (4,-3).
                        placement.placeAtPoint(
                            projection,
                            o.x - single.target.x,
                            o.y - single.target.y,
                        )
                        // Storing the new point makes the next move relative to it.
                        single.target = o
                    }
                }
                action.element is FrameAction.MosaicAction -> {
                    val mosaic = action.element as FrameAction.MosaicAction
                    if (placement != null && projection != null) {
                        // Each move recomputes from the fixed original to the current point, so
                        // placement follows the total displacement.
                        mosaic.current = o
                        placement.placeWithBounds(
                            mosaic.skyObject,
                            projection,
                            mosaic.original,
                            mosaic.current,
                        )
                    }
                }
            }
        }

        // The callbacks are given in the order start, end, cancel, drag.
        inputScope.detectDragGestures(
            { change -> updateDragTarget(change) },
            { reset() },
            { reset() },
            { dragEvent, change -> applyDragMove(dragEvent, change) },
        )
    }
}
