/*
 * Models the framing view's current gesture as one case: a movable single target, a mosaic drag
 * that keeps its start point, or a pan.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.skymap.PlacementPose

/** The gesture in progress on the framing view. */
internal sealed interface FrameAction {
    class SingleAction(var target: ScreenPoint) : FrameAction
    class MosaicAction(val skyObject: PlacementPose, val original: ScreenPoint) : FrameAction {
        var current: ScreenPoint = original
    }

    data object PanAction : FrameAction

}
