package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler that pans the zoomed viewport by each drag step. Drags are ignored while
 * the window part has no bounds or the viewport is not zoomed.
 */
internal class BoundsMeasurePolicy(
    private val window: CropTarget?,
    private val onViewport: (Viewport) -> Unit,
    private val containerWidth: Float,
    private val containerHeight: Float,
    private val state: MutableState<BlinkModel>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            val boundsCenter = window?.preview ?: return@detectDragGestures
            // The state is read on every drag step, not captured once, so a zoom change during a
            // gesture takes effect at once.
            if (!state.value.viewport.isZoomed) return@detectDragGestures
            // Consumed only once the drag will pan, so other handlers still get the event when
            // unzoomed or unbounded.
            change.consume()
            val newViewport =
                fitViewport(
                    state.value.viewport,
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

/**
 * [viewport] panned by a drag of ([dx], [dy]) view pixels, its centre kept where the
 * [containerWidth] x [containerHeight] view stays inside the [sourceWidth] x [sourceHeight] frame
 * (a frame narrower than the view stays centred).
 */
internal fun fitViewport(
    viewport: Viewport,
    dx: Float,
    dy: Float,
    sourceWidth: Int,
    sourceHeight: Int,
    containerWidth: Float,
    containerHeight: Float,
): Viewport {
    val scale = viewport.level.sourceScale
    fun clamp(center: Float, half: Float, size: Int): Float =
        center.coerceIn(minOf(half, size / 2f), maxOf(size - half, size / 2f))
    return viewport.copy(
        centerXSrc = clamp(viewport.centerXSrc - dx / scale, containerWidth / scale / 2f, sourceWidth),
        centerYSrc = clamp(viewport.centerYSrc - dy / scale, containerHeight / scale / 2f, sourceHeight),
    )
}
