package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler that pans the zoomed viewport by each drag step. Drags are ignored while
 * the window part has no bounds or the viewport is not zoomed.
 */
private class BoundsMeasurePolicy(
    private val window: WindowPart?,
    private val onViewport: (Viewport) -> Unit,
    private val containerWidth: Float,
    private val containerHeight: Float,
    private val state: MutableState<BlinkModel>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            val boundsCenter = window?.boundsCenter() ?: return@detectDragGestures
            // The state is read on every drag step, not captured once, so a zoom change during a
            // gesture takes effect at once.
            if (!readState(state).viewport.isZoomed()) return@detectDragGestures
            // Consumed only once the drag will pan, so other handlers still get the event when
            // unzoomed or unbounded.
            change.consume()
            val newViewport =
                fitViewport(
                    readState(state).viewport,
                    dragAmount.x,
                    dragAmount.y,
                    boundsCenter.sourceWidth,
                    boundsCenter.sourceHeight,
                    containerWidth,
                    containerHeight,
                )
            // This handler never writes state itself; steps build on each other only through
            // onViewport.
            onViewport(newViewport)
        }
    }
}
