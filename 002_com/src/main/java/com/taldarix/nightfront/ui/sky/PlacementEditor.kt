package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.astro.RaDec
import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.skymap.GuidedPlacementModel
import com.taldarix.nightfront.skymap.ImagePositioner
import com.taldarix.nightfront.skymap.PlacementPose

/**
 * A gallery image being placed by hand on the sky map: its [placement], which a drag inside the image moves
 * ([placeAtPoint]) and a drag on a corner handle turns and, unless the scale is locked, scales ([placeWithBounds]).
 */
internal class PlacementEditor(placement: GuidedPlacementModel) {
    var placement: GuidedPlacementModel by mutableStateOf(placement)

    /** Other frames' outlines drawn behind the image; guided placement has none. */
    val frame: FrameOutlines? = null

    /** Catalog stars a pin can be dropped on; guided placement has none. */
    val pinTarget: PinTargets? = null

    val isEditable: Boolean get() = true

    /** Moves the image's centre by the screen step ([dx], [dy]) at [view]. */
    fun placeAtPoint(view: SkyView, dx: Double, dy: Double) {
        placement = placement.withPose(ImagePositioner.shiftBy(placement.pose, view, dx, dy))
    }

    /** Turns (and scales) [start], the pose at the press, by the handle's move from [original] to [current]. */
    fun placeWithBounds(start: PlacementPose, view: SkyView, original: ScreenPoint, current: ScreenPoint) {
        placement = placement.withPose(ImagePositioner.rotateToAlign(start, view, original, current, placement.scaleLocked))
    }
}

/** Outlines of frames, each its corners on the sky. */
internal class FrameOutlines(val frames: List<List<RaDec>>)

/** Catalog stars as unit vectors (x, y, z), three values a star. */
internal class PinTargets(val coords: DoubleArray) {
    val size: Int get() = coords.size / 3
}
