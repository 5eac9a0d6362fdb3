package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.CoordinateMath
import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView

/**
 * The tail-direction arrow: a 56-unit shaft from the projected head along the
 * projected tail direction, with a 9-unit arrowhead. Null when the head or the
 * tail direction cannot be projected.
 */
internal object TailArrowBuilder {
    fun buildArrow(view: SkyView, motionFrame: CometFrame): ThemeQuad? {
        val head = view.project(motionFrame.head.raDeg, motionFrame.head.decDeg) ?: return null
        val headPos = head
        // Sky distance spanning ten screen units, only used to find the on-screen direction.
        val stepArcsec = (view.fieldDeg / view.widthPx * 3600.0 * 10.0).coerceAtLeast(0.01)
        val tip = CoordinateMath.offsetByDistance(
            motionFrame.head.raDeg,
            motionFrame.head.decDeg,
            stepArcsec,
            motionFrame.tail.positionAngleDeg,
        )
        val tailEnd = view.project(tip.raDeg, tip.decDeg) ?: return null
        val tailEndPos = tailEnd
        val dx = tailEndPos.x - headPos.x
        val dy = tailEndPos.y - headPos.y
        val len = Math.hypot(dx, dy)
        // A tail point that projects onto the head has no screen direction, so no arrow is drawn.
        if (!len.isFinite() || len < 1e-9) return null
        val ux = dx / len
        val uy = dy / len
        // The shaft length is fixed at 56 units whatever the step length, so only the direction of
        // the projected step is used.
        val base = ScreenPoint(headPos.x + ux * 56.0, headPos.y + uy * 56.0)
        // The arrowhead base sits 9 units back from the tip, toward the head.
        val cx = base.x - ux * 9.0
        val cy = base.y - uy * 9.0
        // The barb half-width is 0.6 of the 9-unit arrowhead length, which gives a base 10.8 units
        // wide.
        val px = -uy * 9.0 * 0.6
        val py = ux * 9.0 * 0.6
        // The points are the head, the shaft tip, and the two barb points on either side of the
        // shaft.
        return ThemeQuad(headPos, base, ScreenPoint(cx + px, cy + py), ScreenPoint(cx - px, cy - py))
    }
}
