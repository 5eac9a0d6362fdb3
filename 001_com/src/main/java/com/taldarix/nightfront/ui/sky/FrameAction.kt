package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.GridPoint
import com.taldarix.nightfront.skymap.Pointing

/** Canvas gestures on the framing screen, in sky-grid coordinates. */
internal sealed interface FrameAction {
    /** A drag that moves a single grid point. */
    class TargetAction(
        var target: GridPoint,
    ) : FrameAction

    /** A drag of a pointing, from its original grid point to the current one. */
    class SlewAction(
        val panel: Pointing,
        val original: GridPoint,
    ) : FrameAction {
        /**
         * Starts at the original point, so a drag that never moves has no displacement.
         */
        var current: GridPoint = original
    }

    /** Pan the view. */
    data object Pan : FrameAction
}
