package com.taldarix.nightfront.ui.sky

import androidx.compose.d.bJ
import androidx.compose.e.g.e
import androidx.compose.e.j.d.I
import androidx.compose.e.j.d.y
import com.taldarix.nightfront.astro.ScreenPoint
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class DragGestureHandler(
    private val inputScope: I,
    private val framing: FramingState,
    private val down: Ref.ObjectRef<e?>,
    private val placementState: bJ<PlacementEditor?>,
    private val selectionState: bJ<SelectionModel?>,
    private val dragFlag: Ref.BooleanRef,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        val action = Ref.ObjectRef<FrameAction>()
        action.element = FrameAction.PanAction
        val drag = Ref.ObjectRef<DragAction?>()
        // Both non-move callbacks reset, so a stale hit target or selection drag does not carry
        // into the next gesture.
        fun reset() {
            action.element = FrameAction.PanAction
            drag.element = null
        }

        // Packed positions hold x in the high 32 bits and y in the low 32 bits as float bits.
        fun updateDragTarget(change: e) {
            val placement = readPlacement(placementState)
            val selection = readSelection(selectionState)
            val projection = framing.projection
            // Prefers the recorded down position over the current change. Example: packed
            // 0x3F800000_40000000 unpacks to x 1.0, y 2.0.
            val packed = (down.element ?: change).a()
            action.element = when {
                placement != null &&
                    projection != null -> hitTest(
                    placement,
                    projection,
                    Float.fromBits((packed shr 32).toInt()).toDouble(),
                    Float.fromBits((packed and 0xffffffffL).toInt()).toDouble(),
                )
                else -> FrameAction.PanAction
            }
            // A selection drag is built only without a placement editor, and action is then
            // PanAction, so at most one mode is active.
            drag.element = when {
                placement == null &&
                    selection != null &&
                    projection != null -> DragAction.fromSelection(
                    selection,
                    projection,
                    Float.fromBits((packed shr 32).toInt()).toDouble(),
                    Float.fromBits((packed and 0xffffffffL).toInt()).toDouble(),
                )
                else -> null
            }
        }

        fun applyDragMove(dragEvent: y, change: e) {
            dragEvent.m()
            val placement = readPlacement(placementState)
            val projection = framing.projection
            val o = ScreenPoint(
                Float.fromBits((dragEvent.c() shr 32).toInt()).toDouble(),
                Float.fromBits((dragEvent.c() and 0xffffffffL).toInt()).toDouble(),
            )
            val dragAction = drag.element
            val selection = readSelection(selectionState)
            // The selection-drag branch must come first, since action still reads PanAction
            // whenever drag is set.
            when {
                dragAction != null &&
                    selection != null &&
                    projection != null -> dragAction.applyDrag(selection, projection, o, !dragFlag.element)
                action.element == FrameAction.PanAction -> {
                    framing.shiftBy(
                        Float.fromBits((change.a() shr 32).toInt()).toDouble(),
                        Float.fromBits((change.a() and 0xffffffffL).toInt()).toDouble(),
                    )
                }
                action.element is FrameAction.SingleAction -> {
                    val single = action.element as FrameAction.SingleAction
                    if (placement != null && projection != null) {
                        // Moves by the step since the last target, then advances it: target
                        // (10,5), o (14,8) moves by (4,3). If placement or projection is null,
                        // target stays and the next step includes the skipped distance.
                        placement.placeAtPoint(
                            projection,
                            o.x - single.target.x,
                            o.y - single.target.y,
                        )
                        single.target = o
                    }
                }
                action.element is FrameAction.MosaicAction -> {
                    val mosaic = action.element as FrameAction.MosaicAction
                    if (placement != null && projection != null) {
                        // Passes original and current, so the result depends on the gesture's
                        // endpoints, not on accumulated steps.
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

        androidx.compose.b.c.l.a(
            inputScope,
            { change -> updateDragTarget(change) },
            { reset() },
            { reset() },
            { dragEvent, change -> applyDragMove(dragEvent, change) },
        )
    }
}
