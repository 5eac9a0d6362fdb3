package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.NavigationMode as DragMode
import com.taldarix.nightfront.skymap.FramePose

/**
 * Translates a single drag gesture into a position update on
 * the [Frame]. Actions capture the starting state when
 * the drag begins.
 */
internal sealed interface DragAction {
    /**
     * Only rotation uses shift; moving ignores it.
     */
    fun applyDrag(model: Frame, view: SkyView, current: ScreenPoint, shift: Boolean)

    /**
     * Translates the whole frame by the pointer's screen delta since the
     * previous drag event.
     */
    class MoveDrag(private var lastPoint: ScreenPoint) : DragAction {
        override fun applyDrag(
            model: Frame,
            view: SkyView,
            current: ScreenPoint,
            shift: Boolean,
        ) {
            model.moveBy(
                view,
                current.x - lastPoint.x,
                current.y - lastPoint.y,
            )
            // Remembering the last point makes each event move the frame by the distance since the
            // previous event. Without it, the moves would add up from the press and the frame
            // would run away from the pointer.
            lastPoint = current
        }
    }

    /** Rotates the frame from the pose and point where the drag began. */
    class RotateDrag(
        private val handle: FramePose,
        private val origin: ScreenPoint
    ) : DragAction {
        override fun applyDrag(
            model: Frame,
            view: SkyView,
            current: ScreenPoint,
            shift: Boolean
        ) {
            // Rotation is recomputed each time from the pose and point captured at press, not
            // accumulated, so it does not drift over many events.
            model.applyMotion(handle, view, origin, current, shift)
        }
    }

    companion object DragFactory {
        /** Returns null when there is no frame or the press should pan the view. */
        fun createDrag(
            model: Frame,
            view: SkyView,
            screenX: Double,
            screenY: Double
        ): DragAction? {
            // With no position there is nothing to drag, whatever the pointer hit.
            val position = model.position ?: return null
            val mode = model.computeDragMode(view, screenX, screenY)
            return when (mode) {
                DragMode.PAN -> null
                DragMode.MOVE -> MoveDrag(ScreenPoint(screenX, screenY))
                DragMode.ROTATE -> RotateDrag(
                    handle = position,
                    origin = ScreenPoint(screenX, screenY),
                )
            }
        }
    }
}
